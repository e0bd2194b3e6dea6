/*
 * Validates a parsed patch against the ValidateContext before an upgrade and records success or an
 * MC-003 error on the ValidateJob. validate dispatches on the job's type number to four checks.
 * The first requires the PatchInfo to hold jar, static resource or DM content. The second requires
 * each product's format version to be present and, for non-whole patches, supported. The third
 * requires that no product version is below what a data centre already runs. The fourth, for
 * non-whole patches only, requires minimum dependency versions to be met. The version and
 * dependency checks read the same two maps: the patch's products, and each data centre's product
 * versions keyed by data centre id.
 */
package kd.bos.mc.validate.validator.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upgrade.sep.SepVersionComparator;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class PatchValidator extends AbstractValidator implements IValidator {

    @Override
    public ValidateCategory category() {
        return ValidateCategory.CATEGORY_PATCH;
    }

    @Override
    public List<ValidateType> validateTypes() {
        List<ValidateType> validateTypes = new ArrayList<>(3);
        validateTypes.add(ValidateType.TYPE_PATCH_CONTENT);
        validateTypes.add(ValidateType.TYPE_PATCH_PROFILE);
        validateTypes.add(ValidateType.TYPE_PATCH_VERSION);
        validateTypes.add(ValidateType.TYPE_VERSION_DEPEND);
        return validateTypes;
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        String number = job.getTypeNumber();
        // Unrecognised type numbers pass as successful without any check.
        switch (number) {
            case "patch_content":
                this.contentValidate(context, job);
                break;
            case "patch_profile":
                this.profileValidate(context, job);
                break;
            case "patch_version":
                this.versionValidate(context, job);
                break;
            case "version_depend":
                this.versionDependValidate(context, job);
                break;
            default:
                this.success(job);
                break;
        }
    }


    private void contentValidate(ValidateContext context, ValidateJob job) {
        PatchInfo patchInfo = context.getPatchInfo();
        // CollectionUtils and MapUtils treat null as empty, so absent content counts as none. A
        // patch with any one kind of content passes.
        boolean isIncludeJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        boolean isIncludeStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        boolean isIncludeDms = CollectionUtils.isNotEmpty(patchInfo.getDms());
        boolean nothingToUpgrade = !isIncludeJar && !isIncludeStaticRs && !isIncludeDms;
        if (nothingToUpgrade) {
            ErrorCode errorCode = new ErrorCode("MC-003-001", "未在补丁中解析到需要升级的内容，请检查相关补丁版本");
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void profileValidate(ValidateContext context, ValidateJob job) {
        int patchType = context.getPatchType();
        Map<String, ProductInfo> productInfoes = context.getPatchInfo().getProductInfo();
        // Failing products are collected rather than stopping at the first, so the error names all
        // of them.
        List<String> errorProduct = new ArrayList<>(productInfoes.size());
        for (Map.Entry<String,ProductInfo> entry : productInfoes.entrySet()) {
            // The name shown is the map key upper-cased, not ProductInfo.getNumber, which the
            // version check uses.
            String productName = entry.getKey().toUpperCase();
            ProductInfo productInfo = entry.getValue();
            String formatVer = productInfo.getFormatVer();
            // A blank value, or the literal string "null" in any case, counts as a missing format
            // version.
            if (StringUtils.isBlank(formatVer) || StringUtils.equalsIgnoreCase(formatVer, "null")) {
                errorProduct.add(productName);
                continue;
            }
            // 非整包补丁需校验补丁格式版本号是否受支持
            if (patchType != PatchType.WHOLE.getCode() &&
                    !SepKdpkgsUtils.SUPPORT_SEP_FORMAT_VER_LIST.contains(formatVer)) {
                errorProduct.add(productName);
            }
        }
        // Names are joined by commas in map iteration order. For example, failing keys cosmic and
        // bos give 产品【COSMIC,BOS】:解析补丁出错.
        if (!errorProduct.isEmpty()) {
            ErrorCode errorCode = new ErrorCode("MC-003-002",
                    String.format("产品【%s】:解析补丁出错", StringUtils.join(errorProduct.toArray(), ",")));
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void versionValidate(ValidateContext context, ValidateJob job) {
        Map<String, ProductInfo> productInfoes = context.getPatchInfo().getProductInfo();
        Map<Long, Map<String, String>> currencyDcVersions = context.getCurrencyDcVersions();
        Map<Long, List<JSONObject>> version = this.compareVersion(productInfoes, currencyDcVersions);
        // compareVersion returns only data centres with at least one product comparing below, so
        // an empty map means nothing is downgraded.
        if (MapUtils.isNotEmpty(version)) {
            StringBuilder message = new StringBuilder(
                    "检测到本次升级补丁版本号小于当前数据中心版本，请重新选择补丁进行升级：\n");
            for (Map.Entry<Long, List<JSONObject>> entry : version.entrySet()) {
                Long dcId = entry.getKey();
                List<JSONObject> info = entry.getValue();
                for (JSONObject item : info) {
                    String product = item.getString("product");
                    String patchVer = item.getString("patchVer");
                    String dcVer = item.getString("dcVer");
                    // One line is produced per product per data centre, naming the product, patch
                    // version, data centre id and current version.
                    message.append(String.format("产品：%s -> 补丁版本：%s，数据中心[%s]版本：%s",product,patchVer,dcId,dcVer)).append("\n");
                }
            }
            ErrorCode errorCode = new ErrorCode("MC-003-003", message.toString());
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    private void versionDependValidate(ValidateContext context, ValidateJob job) {
        int patchType = context.getPatchType();
        // Whole patches skip the dependency check entirely, just as they are exempt from the
        // supported-format list in profileValidate.
        if (patchType == PatchType.WHOLE.getCode()) {
            this.success(job);
            return;
        }
        Map<String, ProductInfo> productInfoes = context.getPatchInfo().getProductInfo();
        Map<Long, Map<String, String>> currencyDcVersions = context.getCurrencyDcVersions();
        SepVersionComparator comparator = new SepVersionComparator(productInfoes, currencyDcVersions);
        // A non-empty result means some data centre lacks a required version. dependInOne then
        // folds it into one map from product to required version for the message.
        Map<Long, Map<String, String>> dependVersion = comparator.checkMiniDependVersion();
        if (MapUtils.isNotEmpty(dependVersion)) {
            Map<String, String> inOne = comparator.dependInOne(dependVersion);
            String message;
            // A cosmic_mc dependency takes precedence: the message asks only for an MC upgrade to
            // that version and leaves out other products.
            if (inOne.containsKey("cosmic_mc")) {
                String desc = inOne.get("cosmic_mc");
                message = String.format("检测到本次升级补丁对依赖MC版本存在依赖，请将MC版本升级至%s", desc);
            } else {
                // Otherwise each dependency becomes one line with the product upper-cased, and the
                // lines are joined by \n\r.
                String dependStr = inOne.entrySet().stream()
                        .map(e -> String.format("依赖产品：%s -> 依赖版本号：%s",e.getKey().toUpperCase(),e.getValue()))
                        .collect(Collectors.joining("\n\r"));
                message = "检测到本次升级补丁存在依赖, 请选择依赖补丁进行升级:\n" + dependStr;
            }
            ErrorCode errorCode = new ErrorCode("MC-003-004", message);
            this.error(job, errorCode);
        } else {
            this.success(job);
        }
    }

    // 只返回存在补丁版本低于当前版本的产品的数据中心
    private Map<Long, List<JSONObject>> compareVersion(Map<String, ProductInfo> productInfoes,
                                                       Map<Long, Map<String, String>> dcVersions) {
        // Example: a patch product numbered COSMIC at 5.0.1, against data centre 100 recording
        // cosmic at 5.0.2, yields {100: [{product: COSMIC, patchVer: 5.0.1, dcVer: 5.0.2}]} if
        // Tools.compareVersion ranks 5.0.1 lower.
        Map<Long, List<JSONObject>> results = new HashMap<>(dcVersions.size());
        for (Map.Entry<Long, Map<String, String>> entry : dcVersions.entrySet()) {
            Long dcId = entry.getKey();
            Map<String, String> dcVersion = entry.getValue();
            // Data centres with no recorded versions are skipped and never appear in the result.
            if (dcVersion == null || dcVersion.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, ProductInfo> pEntry : productInfoes.entrySet()) {
                ProductInfo productInfo = pEntry.getValue();
                // The lookup uses the lower-cased product number, so data centre maps need
                // lower-case keys. Products a data centre does not record are skipped.
                String prodName = productInfo.getNumber().toLowerCase();
                String patchVer = productInfo.getVersion();
                String dcVer = dcVersion.get(prodName);
                if (StringUtils.isEmpty(dcVer)) {
                    continue;
                }
                int compare = Tools.compareVersion(patchVer, dcVer);
                if (compare < 0) {
                    JSONObject item = new JSONObject();
                    item.put("product", prodName.toUpperCase());
                    item.put("patchVer", patchVer);
                    item.put("dcVer", dcVer);
                    // A list is created only when a data centre's first lower version is found,
                    // which keeps data centres without problems out of the map.
                    List<JSONObject> result = results.computeIfAbsent(dcId,
                            k -> new ArrayList<>(productInfoes.size()));
                    result.add(item);
                }
            }
        }
        return results;
    }
}
