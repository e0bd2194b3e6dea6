/*
 * Turns license content into stored license records for a tenant. Content comes from the licensing
 * API, the public cache, uploaded temp files or a cached JSON array. Each piece becomes a License
 * via a parser picked from the shape of the text. saveLicense then checks source, product tags,
 * software code, versions and group expiry, and stores each license file in its own transaction:
 * it disables the mc_license rows it supersedes and rewrites header, group detail and app entries.
 * updateLicense runs that save, then pushes tenant data and may start background reporting and
 * platform updates. The remaining public methods query mc_license and mc_licensedetail by software
 * code, which is the tenant signature, or by id.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseCacheImpl;
import com.kd.tenant.license.LicenseImpl;
import com.kd.tenant.license.LicenseKBCImpl;
import com.kd.tenant.license.LicenseKBCV2Impl;
import com.kd.tenant.license.LicenseProductInfo;
import com.kd.tenant.license.LicenseV2Impl;
import com.kd.tenant.license.ModuleLicenseInfo;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.license.LicenseUpdater;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.upgrade.MCVersionUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.TxzApiUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * 授权书相关服务方法
 */
public class LicenseService {
    private final static Logger LOGGER = LoggerBuilder.gotLogger(LicenseService.class);

    /**
     * Convenience overload that always schedules the asynchronous platform update after saving.
     */
    public static void updateLicense(List<Map<String, Object>> contents, Tenant tenant) throws Exception {
        updateLicense(contents, tenant, true);
    }

    /**
     * Parses every content before saving anything, so a single unparsable entry aborts the whole
     * batch with nothing stored. A validation or save error in saveLicense also propagates before
     * any of the follow-up work below, so the tenant push, report and platform update run only
     * after all license files were saved.
     */
    public static void updateLicense(List<Map<String, Object>> contents, Tenant tenant, boolean callCosmic) throws Exception {
        List<License> licenses = getLicenseByContents(contents);
        saveLicense(licenses, tenant);
        TenantService.send2DataOne(tenant);

        // The "license_active" event is reported only for tenants that joined the improvement
        // program, for the tenant's cluster and every data center the tenant belongs to.
        if (tenant.isJoinImprovement()) {
            ArrayList<String> events = new ArrayList<>();
            events.add("license_active");
            long envId = tenant.getCluster().getLong("id");
            List<Long> tenantId = new ArrayList<>();
            tenantId.add(tenant.getId());
            Long[] dcIds = DataCenterService.getDataCenterIds(tenantId.get(0)).toArray(new Long[0]);
            DataReportPoster dataReportPoster = new DataReportPoster(events, envId, dcIds, tenantId, null, null, null);
            // The poster runs on a pool thread that carries the request context, and is skipped
            // when it reports itself unavailable.
            if (dataReportPoster.isAvailable()) {
                ThreadPools.executeOnceIncludeRequestContext("DataReport", dataReportPoster);
            }
        }

        // With callCosmic false the license is stored and pushed but the LicenseUpdater task is
        // not submitted; the caller then owns that step.
        if (!callCosmic) {
            return;
        }
        ThreadPools.executeOnceIncludeRequestContext("updateLicense4Cosmic", new LicenseUpdater(tenant.getId()));
    }

    /**
     * Wraps each argument in a one-element list, so the index alignment the list overload relies
     * on always holds.
     */
    public static List<Map<String, Object>> getContentsByApi(Tenant tenant, String sn , String cdKey,String code) throws Exception {
        return getContentsByApi(tenant, Collections.singletonList(sn), Collections.singletonList(cdKey),Collections.singletonList(code));
    }

    /**
     * The tenant's license source is replaced by the common configuration value "ls.value"
     * whenever that value is not empty. Public and ISV sources ignore sns, cdKeys and codes
     * entirely and use the cached download. Otherwise the three lists are parallel by index, and
     * sns and cdKeys must be at least as long as codes.
     */
    public static List<Map<String, Object>> getContentsByApi(Tenant tenant, List<String> sns, List<String> cdKeys, List<String> codes) throws Exception {
        LicenseSource ls = tenant.getLicenseSource();
        String lsValue = CommonConfService.getValueByNumber("ls.value");
        if (StringUtils.isNotEmpty(lsValue)) {
            ls = LicenseSource.get(lsValue);
        }

        LOGGER.info("开始下载许可......");

        if (ls.isFromPublic() || ls.isFromIsv()) {
            return getContentsByPublic(tenant);
        }

        List<String> codes4Api = new ArrayList<>(codes.size());
        Map<String, String> snMap = new HashMap<>(codes.size());
        Map<String, String> cdKeyMap = new HashMap<>(codes.size());
        // An empty product instance code is resolved through the API from the serial number and CD
        // key at the same index before the bulk download.
        for (int i = 0; i < codes.size(); i++) {
            String s = codes.get(i);
            if (StringUtils.isEmpty(s)) {
                JSONObject info = TxzApiUtil.downloadLicenseInfo(ls, sns.get(i), cdKeys.get(i));
                s = info.getString("prod_inst_code");
            }

            // Both maps are keyed by the resolved code so that downloaded entries can be matched
            // back to their inputs; a code given twice keeps the serial number and key of its last
            // occurrence.
            codes4Api.add(s);
            snMap.put(s, sns.get(i));
            cdKeyMap.put(s, cdKeys.get(i));
        }

        // DEV 类型许可
        boolean dev = sns.get(0).toUpperCase().contains("DEV");
        // Only the first serial number decides the mode, case-insensitively. In DEV mode only the
        // first code is downloaded, bound to the tenant signature, and any further codes are
        // ignored.
        List<Map<String, Object>> contents;
        if (dev) {
            contents = TxzApiUtil.downloadLicenseDEV(ls, codes4Api.get(0), tenant.getSignature());
        } else {
            contents = TxzApiUtil.downloadLicenses(ls, String.join(",", codes4Api));
        }

        // Each returned entry gets its sn and cdKey by its own prod_inst_code, with the empty
        // string when the API returned a code that was not requested. Example: codes [A, B] with
        // sns [S1, S2]; an entry carrying code B gets sn S2.
        for (Map<String, Object> content : contents) {
            String codeFromApi = (String) content.get("prod_inst_code");
            content.put("cdKey", cdKeyMap.getOrDefault(codeFromApi, StringUtils.getEmpty()));
            content.put("sn", snMap.getOrDefault(codeFromApi, StringUtils.getEmpty()));
        }

        return contents;
    }

    /**
     * Adds the tenant bill number to every map returned by the cache download and returns them in
     * download order; an empty download yields an empty list.
     */
    public static List<Map<String, Object>> getContentsByPublic(Tenant tenant) throws Exception {
        List<Map<String, Object>> contents = new ArrayList<>(2);

        List<Map<String, Object>> infoList = TxzApiUtil.downloadLicenseCache(tenant);
        for (Map<String, Object> info : infoList) {
            info.put("tenantNumber", tenant.getBillNo());
            contents.add(info);
        }

        return contents;
    }

    /**
     * Each non-null element must be a Map holding "name" and "url", where "url" is a key into the
     * temp file cache; an element of another type throws outside the per-file try. Read failures
     * are collected per file and thrown together after the loop, so one bad file discards the
     * content of every good one.
     */
    public static List<Map<String, Object>> getContentsByFiles(Object[] urls) throws Exception {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        List<String> exceptions = new ArrayList<>(urls.length);
        List<Map<String, Object>> contents = new ArrayList<>(urls.length);
        for (Object url : urls) {
            if (Objects.isNull(url)) {
                continue;
            }

            Map<String, String> info = (Map<String, String>) url;
            String filename = info.get("name");
            try (InputStream input = cache.getInputStream(info.get("url"))) {
                Map<String, Object> content = new HashMap<>();

                // Converts the stream with the platform default charset and stores the text under
                // "content", the key getLicenseFile reads.
                String data = IOUtils.toString(input);
                content.put("content", data);
                content.put("filename", filename);
                contents.add(content);
            } catch (Exception e) {
                exceptions.add(String.format("许可[%s]%s", filename, e.getMessage()));
            }
        }

        if (!exceptions.isEmpty()) {
            throw new Exception(String.join("；", exceptions) + "。");
        }

        return contents;
    }

    /**
     * Expects a JSON array of objects, such as previously built content maps; each element's
     * backing map is returned as the content.
     */
    public static List<Map<String, Object>> getContentsByCaches(String currentContents) {
        JSONArray caches = JSONArray.parseArray(currentContents);
        List<Map<String, Object>> contents = new ArrayList<>(caches.size());
        for (Object item : caches) {
            JSONObject content = (JSONObject) item;
            contents.add(content.getInnerMap());
        }

        return contents;
    }

    /**
     * Result order follows the input. Filename and CD key are copied onto the parsed license only
     * when present and non-empty, so values set by the parser itself are kept otherwise.
     */
    public static List<License> getLicenseByContents(List<Map<String, Object>> contents) throws Exception {
        List<License> licenses = new ArrayList<>(contents.size());
        for (Map<String, Object> content : contents) {
            License license = getLicenseFile(content);

            String filename = (String) content.get("filename");
            if (StringUtils.isNotEmpty(filename)) {
                license.setFilename(filename);
            }

            String cdKey = (String) content.get("cdKey");
            if (StringUtils.isNotEmpty(cdKey)) {
                license.setCdKey(cdKey);
            }

            licenses.add(license);
        }

        return licenses;
    }

    /**
     * 检查授权书列表内容是否有效
     *
     * @param licensesFiles 授权书列表
     * @throws Exception 异常
     */
    private static void checkSource(List<License> licensesFiles) throws Exception {
        // Compares the sources of the top-level license files; an empty list passes both checks.
        Set<String> sources = licensesFiles.stream().map(License::getSource).collect(Collectors.toSet());
        // 存在多份不同来源的许可
        if (sources.size() > 1) {
            throw new Exception("存在多份不同来源的许可内容，请检查");
        }

        // Product tags must be unique across the children of all files together. Example: two
        // files that each hold a child tagged X throw here even though each file alone is
        // consistent.
        List<String> tags = new ArrayList<>(licensesFiles.size());
        for (License licensesFile : licensesFiles) {
            for (License lic : licensesFile.getChildren()) {
                String tag = lic.getProductTag();
                // 存在相同产品标识
                if (tags.contains(tag)) {
                    throw new Exception("存在相同产品标识的许可信息，请检查");
                }

                tags.add(tag);
            }
        }
    }

    /**
     * 检查授权书列表内容软件特征码是否生效
     *
     * @param tenant   租户
     * @param licenses 授权书列表
     * @throws Exception 异常
     */
    private static void checkSoftwareCode(Tenant tenant, List<License> licenses) throws Exception {
        // An MSHA group with a 32-character code in the licenses being imported decides first.
        // Otherwise an enabled stored license, or the temporary-license fallback inside
        // hasGroupRight, currently granting the MSHA group counts as well.
        boolean hasMsHa = checkHasMsHa(licenses);
        if (!hasMsHa) {
            // 许可中没有MSHA分组，再加载下
            long haGroupId = LicenseGroupService.getIdByNumber("MSHA");
            hasMsHa = hasGroupRight(tenant.getId(), tenant.getSignature(), haGroupId);
        }

        List<String> invalidLicTags = new ArrayList<>(licenses.size());
        for (License license : licenses) {
            // 序列号中包含 DEV 的许可跳过校验
            String sn = license.getId();
            if (sn.toUpperCase().contains("DEV")) {
                continue;
            }

            String licSignature = license.getSoftwareCode();
            // A missing software code fails immediately with that license's name, without checking
            // the remaining licenses.
            if (StringUtils.isEmpty(licSignature)) {
                throw new Exception(String.format("许可[%s]软件特征码为空", license.getSoftwareName()));
            }

            // Mismatches are collected so that one exception lists every failing license. Each one
            // is labelled by filename, then software name, then serial number, whichever is first
            // non-empty.
            if (!isCurrentSoftwareCode(tenant, licSignature, hasMsHa)) {
                String tag = license.getFilename();
                if (StringUtils.isEmpty(tag)) {
                    tag = license.getSoftwareName();
                }
                if (StringUtils.isEmpty(tag)) {
                    tag = sn;
                }

                invalidLicTags.add(tag);
            }
        }

        if (invalidLicTags.isEmpty()) {
            return;
        }

        throw new Exception(String.format("许可[%s]软件特征码不匹配", String.join("、", invalidLicTags)));
    }

    /**
     * Returns true when the code, or in the HA case either of its halves, equals the signature
     * derived from the bill number by LicenseUtil.generateOldSignature or the tenant's current
     * signature.
     */
    private static boolean isCurrentSoftwareCode(Tenant tenant, String licSignature, boolean hasMsHa) throws Exception {
        List<String> codes = new ArrayList<>(2);
        // A 32-character code is split into two 16-character halves only when HA is in effect.
        // Example: with hasMsHa false the full 32 characters are compared and a 16-character
        // tenant signature cannot match.
        if (licSignature.length() == 32 && hasMsHa) {
            // is ha license
            LOGGER.info("Checking ha license.");
            codes.add(licSignature.substring(0, 16));
            codes.add(licSignature.substring(16));
        } else {
            codes.add(licSignature);
        }

        String number = tenant.getBillNo();
        for (String code : codes) {
            String oldSignature = LicenseUtil.generateOldSignature(number);
            String signature = tenant.getSignature();
            LOGGER.info(String.format("license.softwareCode：%s；model.signature：%s", code, signature));
            if (code.equals(oldSignature) || code.equals(signature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as one license has a 32-character software code and an MSHA module that is
     * currently inside its date window.
     */
    private static boolean checkHasMsHa(List<License> licenses) {
        for (License license : licenses) {
            String softwareCode = license.getSoftwareCode();
            // 特征码为32位且含有效的 MSHA 分组时才视为 ha 许可
            if (StringUtils.isNotEmpty(softwareCode) && softwareCode.length() == 32 && checkHasGroup(license, "MSHA")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first module whose name equals groupNumber decides. The window is exclusive at both
     * ends, so the result is false exactly at the begin or end instant, and also when no module
     * has that name.
     */
    private static boolean checkHasGroup(License licenseFile, String groupNumber) {
        List moduleDetails = licenseFile.getModuleDetails();
        for (Object detail : moduleDetails) {
            ModuleLicenseInfo info = (ModuleLicenseInfo) detail;
            String licGroupNumber = info.getModuleName();
            if (!groupNumber.equals(licGroupNumber)) {
                continue;
            }

            Date now = new Date();
            return now.after(info.getBeginDate()) && now.before(info.getEndDate());
        }

        return false;
    }

    /**
     * 检查授权书产品版本号
     *
     * @param licenseFile 授权书
     * @throws Exception 异常
     */
    private static void checkProductVersion(License licenseFile, Tenant tenant) throws Exception {
        // The platform version comes from the cluster's environment record for "cosmic_bos"; the
        // management console version comes from the running code.
        Long clusterId = (Long) tenant.getCluster().getPkValue();

        String cosmicCurrentVersion = EnvironmentService.getEnvVersionFromDcs(clusterId, "cosmic_bos");
        String mcCurrentVersion = MCVersionUtils.getMcVersion();

        DynamicObject relation;
        String version;
        for (License child : licenseFile.getChildren()) {
            version = child.getVersion();
            // The external version is preferred, and the internal product version is used only
            // when it is empty.
            if (StringUtils.isEmpty(version)){
                version = child.getProductVersion();
            }
            if (StringUtils.isEmpty(version)) {
                throw new Exception("“外部版本号”和“内部版本号”不能同时为空。");
            }

            String productTag = child.getProductTag();
            // A child whose product tag and version have no mc_license_version row has no minimum
            // requirements and is accepted.
            relation = QueryServiceHelper.queryOne("mc_license_version", "mc,cosmic", new QFilter[]{new QFilter("number", "=", productTag), new QFilter("version", "=", version)});
            if (Objects.isNull(relation)) {
                continue;
            }

            String cosmicLeastVersion = relation.getString("cosmic");
            // The platform minimum is enforced only when the cluster reports a platform version,
            // whereas the console minimum below is always enforced; both fail when
            // Tools.compareVersion ranks the current version below the required one.
            if (StringUtils.isNotEmpty(cosmicCurrentVersion) && Tools.compareVersion(cosmicCurrentVersion, cosmicLeastVersion) < 0) {
                LOGGER.info("当前平台版本：{}", cosmicCurrentVersion);
                throw new Exception(String.format("该许可版本为%s，请先更新平台版本至%s及以上。", version, cosmicLeastVersion));
            }

            String mcLeastVersion = relation.getString("mc");
            if (Tools.compareVersion(mcCurrentVersion, mcLeastVersion) < 0) {
                LOGGER.info("当前管理中心版本：{}", mcCurrentVersion);
                throw new Exception(String.format("该许可版本为%s，请先更新管理中心版本至%s及以上。", version, mcLeastVersion));
            }
        }
    }

    /**
     * 校验分组信息
     * 同行业下，产品标识与导入许可不同的其他有效许可中，类型与导入许可相同的分组，到期时间应与导入许可相同
     *
     * @param license 授权书
     * @param tenant  租户
     * @throws Exception 异常
     */
    private static void checkLicenseGroup(License license, Tenant tenant) throws Exception {
        // Runs inside the save transaction after the file record is stored and before
        // disableOthers and saveMcLicense. The rows compared are therefore the other
        // already-enabled licenses with the same software code and industry, not the one being
        // imported.
        String signature = tenant.getSignature();
        String productTag = license.getProductTag();
        String source = license.getSource();

        // 不存在其它有效许可
        if (!hasOtherLicense(signature, productTag, source)) {
            return;
        }

        Collection<String> langNumbers = Constants.LANG_LIC_MAP.values();
        List modules = license.getModuleDetails();
        if (modules.isEmpty()) {
            return;
        }

        // 分组信息不是 ModuleLicenseInfo 时不校验
        if (!(modules.get(0) instanceof ModuleLicenseInfo)) {
            return;
        }

        List<String> groupNumbers = new ArrayList<>(modules.size());
        Map<String, Date> numberExpireMap = new HashMap<>(modules.size());
        // Modules with no name and language groups, whose numbers appear among
        // Constants.LANG_LIC_MAP values, are excluded. When two modules share a name, the end date
        // of the later one wins.
        for (Object module : modules) {
            ModuleLicenseInfo info = (ModuleLicenseInfo) module;
            String groupNumber = info.getModuleName();
            if (StringUtils.isEmpty(groupNumber)) {
                continue;
            }
            // 语言分组不校验
            if (langNumbers.contains(groupNumber)) {
                continue;
            }

            groupNumbers.add(groupNumber);
            numberExpireMap.put(groupNumber, info.getEndDate());
        }

        // Group numbers with no registered group drop out here, so unregistered groups are never
        // compared.
        Map<Long, String> idNumberMap = LicenseGroupService.getIdNumberMap(groupNumbers);
        Set<Long> groupIds = idNumberMap.keySet();
        DynamicObjectCollection details = getDetailsByOtherTag(signature, productTag, source, groupIds);
        if (details.isEmpty()) {
            return;
        }

        List<String> msgList = new ArrayList<>(details.size());
        // Each stored detail row is one group entry of another license. Milliseconds are stripped
        // from both sides, matching how saveMcLicense stores group ends, so a difference only in
        // milliseconds is not a mismatch. Rows without an end date on either side are skipped.
        for (DynamicObject detail : details) {
            long groupId = detail.getLong("licgroupid");
            String number = idNumberMap.get(groupId);
            if (StringUtils.isEmpty(number)) {
                continue;
            }

            Date expDate = DateUtils.getDateWithoutMs(numberExpireMap.get(number));
            if (Objects.isNull(expDate)) {
                continue;
            }

            Date currentExpDate = DateUtils.getDateWithoutMs(detail.getDate("expdate"));
            if (Objects.isNull(currentExpDate) || currentExpDate.getTime() == expDate.getTime()) {
                continue;
            }

            String groupName = LicenseGroupService.getNameById(groupId);
            msgList.add(String.format("%s(%s)", groupName, number));
        }

        if (!msgList.isEmpty()) {
            throw new Exception(String.format("%s与系统中对应的分组到期时间不一致，请检查。", String.join("、", msgList)));
        }
    }

    /**
     * 存在其他产品标识的有效许可
     *
     * @param softwareCode 特征码
     * @param productTag   产品类型
     * @param source       行业
     * @return 有其它 有效 许可
     */
    private static boolean hasOtherLicense(String softwareCode, String productTag, String source) {
        // Cheap existence test used to skip loading detail rows when the tenant holds no other
        // enabled license of the same industry.
        return QueryServiceHelper.exists("mc_license", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1"),
                new QFilter("producttag", "!=", productTag),
                new QFilter("industry", "=", source),
        });
    }

    private static DynamicObjectCollection getDetailsByOtherTag(String softwareCode, String productTag, String source, Set<Long> groupIds) {
        // Returns one row per matching detail entry, aliased as licgroupid and expdate for
        // checkLicenseGroup.
        return QueryServiceHelper.query("mc_license", "mc_licensedetail.group.id as licgroupid,mc_licensedetail.groupexpdate as expdate", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1"),
                new QFilter("producttag", "!=", productTag),
                new QFilter("industry", "=", source),
                new QFilter("mc_licensedetail.group.id", "in", groupIds),
        });
    }

    /**
     * 获取将被覆盖且未过期的许可的产品名称
     *
     * @param softwareCode 软件特征码
     * @param contents     获取到的许可内容
     * @return 产品名称列表
     */
    public static List<String> getValidProducts(String softwareCode, List<Map<String, Object>> contents) throws Exception {
        // Parses the contents without saving them. For each child, the enabled stored licenses
        // that getNeedCoverLicense selects are examined, and the display names of those not yet
        // expired are collected once each, in first-seen order.
        List<License> licenseFiles = getLicenseByContents(contents);
        List<String> validProducts = new ArrayList<>(licenseFiles.size());

        Date now = new Date();
        for (License licenseFile : licenseFiles) {
            for (License lic : licenseFile.getChildren()) {
                DynamicObjectCollection needCoverLicenses = getNeedCoverLicense(softwareCode, lic.getSource(), lic.getProductTag());
                if (needCoverLicenses.isEmpty()) {
                    continue;
                }

                for (DynamicObject needCoverLicense : needCoverLicenses) {
                    Date expDate = needCoverLicense.getDate("expdate");
                    if (now.after(expDate)) {
                        continue;
                    }

                    String productName = getProductName(needCoverLicense.getString("product"));
                    if (!validProducts.contains(productName)) {
                        validProducts.add(productName);
                    }
                }
            }
        }

        return validProducts;
    }

    /**
     * Comma-separated product instance codes of the enabled licenses for the software code, or the
     * empty string when there are none.
     */
    public static String getProductCodes(String softwareCode) {
        DynamicObjectCollection licenses = QueryServiceHelper.query("mc_license", "prodinstcode", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1")
        });
        if (licenses.isEmpty()) {
            return StringUtils.getEmpty();
        }

        return licenses.stream().map(lic -> lic.getString("prodinstcode")).collect(Collectors.joining(","));
    }

    /**
     * File references of the enabled licenses for the software code, one per license row.
     */
    public static List<String> getFileIds(String softwareCode) {
        DynamicObjectCollection licenses = QueryServiceHelper.query("mc_license", "file", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1")
        });

        return licenses.stream().map(lic -> lic.getString("file")).collect(Collectors.toList());
    }

    /**
     * 保存/覆盖授权书列表
     *
     * @param licenseFiles 授权书列表
     * @param tenant       租户信息
     * @throws Exception 异常
     */
    private static void saveLicense(List<License> licenseFiles, Tenant tenant) throws Exception {
        // Source and tag checks cover all files before anything is written. The software code
        // check is skipped for public and ISV sources, whose content is not bound to it here.
        checkSource(licenseFiles);

        LicenseSource ls = tenant.getLicenseSource();
        if (!ls.isFromPublic() && !ls.isFromIsv()) {
            checkSoftwareCode(tenant, licenseFiles);
        }

        // Files are saved one after another. A failure rolls back only the current file's
        // transaction: files saved in earlier iterations stay committed, and later files are not
        // attempted.
        for (License licenseFile : licenseFiles) {
            // 校验产品版本信息
            checkProductVersion(licenseFile, tenant);

            // 每份许可在新事务中保存，异常时回滚
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // The file record is saved first because its id is stored on every mc_license
                    // row created for its children.
                    String fileId = LicenseFileService.save(licenseFile, tenant);
                    for (License lic : licenseFile.getChildren()) {
                        // 校验新保存的分组信息
                        checkLicenseGroup(lic, tenant);

                        // The old product tag is included so that enabled rows still carrying a
                        // product's previous tag are also disabled.
                        Set<String> productTags = new HashSet<>(2);
                        productTags.add(lic.getProductTag());
                        productTags.add(lic.getOldProductTag());

                        String source = lic.getSource();
                        // KBC=》ICRM
                        if (source.contains("KBC")) {
                            source = "KBC";
                        }

                        disableOthers(tenant.getSignature(), source, productTags);
                        saveMcLicense(lic, fileId, tenant);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * The parser is chosen in a fixed order: a JSON object with a string "secretKey", then a JSON
     * object with a non-null "data", then text starting with "[", and otherwise the cache format.
     * Missing content fails inside the try and surfaces as the generic parse error.
     */
    public static License getLicenseFile(Map<String, Object> info) throws Exception {
        String content = (String) info.get("content");
        try {
            License license;

            String secretKey = getKbcSecretKey(content);
            if (Objects.nonNull(secretKey)) {
                LOGGER.info("正在解析KBC多许可...");
                license = new LicenseKBCV2Impl(content);
            } else if (isICRMLicense(content)) {
                LOGGER.info("正在解析ICRM许可...");
                license = new LicenseV2Impl(content);
            } else if (isREGLicense(content)) {
                LOGGER.info("正在解析REG许可...");
                license = new LicenseImpl(content);
            } else {
                LOGGER.info("正在解析从天梯获取的许可信息...");
                license = new LicenseCacheImpl(content);
            }

            // The first parse must run even for KBC-to-ICRM content, because only the parsed app
            // map shows whether "productInfo" is present and a second parse with LicenseKBCImpl is
            // needed.
            license.readLicense();

            // productInfo 不为空时按 KBC=>ICRM 许可重新解析
            Map<String, String> app = license.getApp();
            if (Objects.nonNull(app) && Objects.nonNull(app.get("productInfo"))) {
                LOGGER.info("正在解析KBC=>ICRM许可...");
                license = new LicenseKBCImpl(content);
                license.readLicense();
            }

            // The serial number is used for logging when present, otherwise the product instance
            // id.
            String id = license.getId();
            if (StringUtils.isEmpty(id)) {
                id = license.getProductInstanceID();
            }

            // When the top level has no modules, the children's modules are appended to the list
            // getModuleDetails returned, so the logged count and detail cover multi-product
            // licenses.
            List moduleDetails = license.getModuleDetails();
            if (moduleDetails.isEmpty()) {
                for (License child : license.getChildren()) {
                    moduleDetails.addAll(child.getModuleDetails());
                }
            }
            LOGGER.info(String.format("解析许可序列号/实例码为[%s]，分组数量[%s]", id, moduleDetails.size()));
            LOGGER.info(String.format("解析许可分组信息：%s", JSONObject.toJSONString(moduleDetails)));

            return license;
        } catch (Exception e) {
            // Any failure is logged with its stack, recorded as an mc_license log entry, and
            // rethrown with a generic message that keeps the original as its cause.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_license", "解析许可异常", e.getMessage());

            throw new Exception("许可解析失败，详情请查看日志", e);
        }
    }

    /**
     * 根据ID获取更新授权书内容使用的数据
     *
     * @param licId 授权书ID
     * @return 标识和key
     */
    public static DynamicObject get4Update(long licId) {
        // Reads the serial number, CD key and product instance code of one license row, the values
        // a re-download needs.
        return QueryServiceHelper.queryOne("mc_license", "productno,cdkey,prodinstcode", new QFilter[]{
                new QFilter("id", "=", licId)
        });
    }

    public static DynamicObjectCollection get4Update(String softwareCode) {
        // Same fields as the id variant, for every enabled license of the software code.
        return QueryServiceHelper.query("mc_license", "productno,cdkey,prodinstcode", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1")
        });
    }

    public static DynamicObjectCollection getMcLicense4Cosmic(String softwareCode) {
        // Enabled licenses sorted by activation date, newest first.
        return QueryServiceHelper.query("mc_license", "prodinstcode,productno,file", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1")
        }, "activedate desc");
    }

    /**
     * 获取有效的授权书清单
     *
     * @param softwareCode 特征码
     * @return 授权书列表
     */
    public static DynamicObjectCollection getMcLicenses4Entry(String softwareCode) {
        // Enabled license headers with the columns shown in the entry list.
        return QueryServiceHelper.query("mc_license", "id,prodinstcode,product,activedate,expdate,productno,type,productversion", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1")
        });
    }

    /**
     * 根据过滤，获取对应的授权分组
     *
     * @param filters 过滤
     * @param orderBy 排序
     * @return 授权分组
     */
    public static DynamicObjectCollection getMcLicense4Display(List<QFilter> filters, String orderBy, int start, int length) {
        // Pages over mc_licensedetail rows using start and length with the caller's filters and
        // order, and converts the result into a plain collection.
        ORM orm = ORM.create();
        DataSet rows = orm.queryDataSet("BusinessDataServiceHelper.load", "mc_licensedetail",
                "entryid as id, group.number as groupnumber, group.name as groupname,totalcount,activedate,expdate",
                filters.toArray(new QFilter[0]), orderBy, start, length);

        return orm.toPlainDynamicObjectCollection(rows);
    }

    /**
     * 根据过滤，获取对应的授权分组
     *
     * @param filters 过滤
     * @return 对应分组数量
     */
    public static int getMcLicenseCount4Display(List<QFilter> filters) {
        ORM orm = ORM.create();
        // Uses the same entity and filters as getMcLicense4Display, so it yields the total the
        // paged query is drawn from.
        return orm.count("BusinessDataServiceHelper.load", "mc_licensedetail", filters.toArray(new QFilter[0]));
    }

    /**
     * 获取授权的应用
     *
     * @param detailEntryId 分组分录ID
     * @return 授权的应用
     */
    public static DynamicObjectCollection getMcLicenseApps(long detailEntryId, String entity, String detailEntity) {
        // Entity and entry names are given by the caller, so the same query serves any entity with
        // an entry that holds an "app" multi-reference; it returns the referenced app ids for one
        // entry.
        return QueryServiceHelper.query(entity, detailEntity + ".app.fbasedataid", new QFilter[]{
                new QFilter(detailEntity + ".id", "=", detailEntryId)
        });
    }

    /**
     * UserName and SoftwareCode are also copied to the top of licenseData under their camel-case
     * names. Every key then has its first letter lowered. The two module keys are parsed as JSON
     * arrays, and any key containing "Date" must hold epoch milliseconds or be empty. Example:
     * "CreateDate" with a millisecond string becomes "createDate" formatted as "yyyy-MM-dd
     * HH:mm:ss", while a non-numeric value throws NumberFormatException.
     */
    public static void getNewLicenseData(List<LicenseProperty> properties, JSONObject licenseData) {
        JSONObject content = new JSONObject(properties.size());
        for (LicenseProperty property : properties) {
            String key = property.getKey();
            String value = property.getValue();

            if ("UserName".equals(key)) {
                licenseData.put("userName", value);
            } else if ("SoftwareCode".equals(key)) {
                licenseData.put("softwareCode", value);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            key = toLowerCaseFirstOne(key);
            if (ArrayUtils.contains(new String[]{"moduleDetails", "validModuleLicenses"}, key)) {
                content.put(key, JSONArray.parseArray(value));
            } else if (key.contains("Date")) {
                content.put(key, StringUtils.isEmpty(value) ? value : sdf.format(Long.valueOf(value)));
            } else {
                content.put(key, value);
            }
        }

        licenseData.put("content", content);
    }

    public static void getOldLicenseData(String softwareName, List<LicenseProperty> properties, JSONObject licenseData) throws Exception {
        // Rebuilds the text as a "[softwareName]" section followed by key=value lines. Because it
        // starts with "[", it fails both JSON checks in getLicenseFile and is parsed by
        // LicenseImpl.
        StringBuilder content = new StringBuilder(String.format("[%s]\n", softwareName));
        for (LicenseProperty property : properties) {
            content.append(String.format("%s=%s\n", property.getKey(), property.getValue()));
        }

        Map<String, Object> info = new HashMap<>();
        info.put("content", content.toString());
        License license = LicenseService.getLicenseFile(info);

        licenseData.put("userName", license.getUserName());
        licenseData.put("softwareCode", license.getSoftwareCode());
        licenseData.put("content", getLicenseContent(license));
    }

    public static DynamicObject getLicenseByProductCode(String productCode) {
        // Loads the type, activation and expiry of the license row with this product instance
        // code.
        return BusinessDataServiceHelper.loadSingle("mc_license", "type,activedate,expdate", new QFilter[]{
                new QFilter("prodinstcode", "=", productCode)
        });
    }

    public static DynamicObjectCollection getLicenseDate4History(Set<String> fileIds) {
        // Activation and expiry of the license rows that reference any of the given files.
        return QueryServiceHelper.query("mc_license", "id,file,activedate,expdate", new QFilter[]{
                new QFilter("file", "in", fileIds)
        });
    }

    public static String getSoftwareName(DynamicObject license, long tenantId) {
        // The stored product is replaced by a lookup through the product instance code when it is
        // empty or equals V000733.
        String softwareName = license.getString("product");
        if (StringUtils.isEmpty(softwareName) || "V000733".equals(softwareName)) {
            String productCode = license.getString("prodinstcode");
            softwareName = LicenseFileService.getSoftwareNameByProductCode(productCode, tenantId);
        }

        return softwareName;
    }

    /**
     * Loads every enabled license of the signature. A row stays enabled only when its industry
     * contains source and its tag is not in productTags; all others are disabled, including rows
     * of other industries. Example: source KBC and tags {A}: an industry-KBC row tagged B stays
     * enabled, an industry-KBC row tagged A is disabled, and a row of another industry is
     * disabled.
     */
    private static void disableOthers(String signature, String source, Set<String> productTags) {
        DynamicObject[] mcLicenses = BusinessDataServiceHelper.load("mc_license", "enable,industry,producttag", new QFilter[]{
                new QFilter("softwarecode", "=", signature),
                new QFilter("enable", "=", "1"),
        });
        if (mcLicenses.length == 0) {
            return;
        }

        for (DynamicObject lic : mcLicenses) {
            String licSource = lic.getString("industry");
            String licTag = lic.getString("producttag");

            boolean needToEnable = licSource.contains(source) && !productTags.contains(licTag);
            lic.set("enable", needToEnable);
        }

        SaveServiceHelper.save(mcLicenses);
    }

    /**
     * Disables every license row of the software code, whatever its current state, in one save.
     */
    public static void disableAll(String softwareCode) {
        DynamicObject[] mcLicenses = BusinessDataServiceHelper.load("mc_license", "enable", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode)
        });
        if (mcLicenses.length == 0) {
            return;
        }

        for (DynamicObject lic : mcLicenses) {
            lic.set("enable", "0");
        }

        SaveServiceHelper.save(mcLicenses);
    }

    /**
     * 获取用于保存的MC产品数据
     *
     * @param softwareCode 软件特征码
     * @param source       行业
     * @param sn           序列号
     * @param productTag   产品标识
     * @param oldSn        旧SN
     * @return MC产品
     */
    private static DynamicObject get4Save(String softwareCode, String source, String sn, String productTag, String oldSn) {
        // Looks for the row to update in place: same signature, industry and serial number, plus
        // the product tag when one is given. When oldSn is given, rows with that serial number are
        // excluded; if oldSn equals sn, nothing can match and saveMcLicense creates a new row.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("softwarecode", "=", softwareCode));
        filters.add(new QFilter("industry", "=", source));
        filters.add(new QFilter("productno", "=", sn));

        if (StringUtils.isNotEmpty(productTag)) {
            filters.add(new QFilter("producttag", "=", productTag));
        }
        if (StringUtils.isNotEmpty(oldSn)) {
            filters.add(new QFilter("productno", "!=", oldSn));
        }

        // Loads the detail entry fields together with the header so saveMcLicense can clear and
        // rebuild the entries on the same object.
        return BusinessDataServiceHelper.loadSingle("mc_license", CommonUtils.getField("mc_licensedetail", "group") + ","
                + CommonUtils.getField("mc_licensedetail", "seq") + ","
                + CommonUtils.getField("mc_licensedetail", "assignedcount") + ","
                + CommonUtils.getField("mc_licensedetail", "remaincount") + ","
                + CommonUtils.getField("mc_licensedetail", "totalcount") + ","
                + CommonUtils.getField("mc_licensedetail", "groupactivedate") + ","
                + CommonUtils.getField("mc_licensedetail", "groupexpdate") + ","
                + CommonUtils.getField("mc_licensedetail", "app") + ","
                + "activedate" + ","
                + "type" + ","
                + "expdate" + ","
                + "prodinstcode" + ","
                + "product" + ","
                + "productno" + ","
                + "softwarecode" + ","
                + "industry" + ","
                + "productversion" + ","
                + "licensesource" + ","
                + "enable" + ","
                + "producttag" + ","
                + "file" + ","
                + "cdkey", filters.toArray(new QFilter[0]));
    }

    private static DynamicObjectCollection getNeedCoverLicense(String softwareCode, String source, String productTag) {
        // Returns the enabled rows that the disable rule would not keep: industry not containing
        // source, or a stored tag found as a substring of productTag. Example: productTag "ABC"
        // selects rows tagged "AB", and a row with an empty tag is always selected.
        DynamicObjectCollection mcLicenses = QueryServiceHelper.query("mc_license", "product,industry,producttag,activedate,expdate", new QFilter[]{
                new QFilter("softwarecode", "=", softwareCode),
                new QFilter("enable", "=", "1")
        });

        DynamicObjectCollection rs = new DynamicObjectCollection(mcLicenses.getDynamicObjectType(), null);
        for (DynamicObject lic : mcLicenses) {
            String licSource = lic.getString("industry");
            String licTag = lic.getString("producttag");

            boolean needToEnable = licSource.contains(source) && !productTag.contains(licTag);
            if (needToEnable) {
                continue;
            }

            rs.add(lic);
        }

        return rs;
    }

    /**
     * 保存对应许可
     *
     * @param license 许可
     * @param tenant  租户信息
     * @throws Exception 异常
     */
    private static void saveMcLicense(License license, String fileId, Tenant tenant) throws Exception {
        // Updates the matching row or creates a new one. Either way the header fields are
        // overwritten from the license, and the row is enabled and linked to the file just saved.
        String signature = tenant.getSignature();
        String sn = license.getId();
        String oldSn = license.getOldSn();
        String source = license.getSource();
        String tag = license.getProductTag();
        // 通过特征码，产品标识与序列号查询
        DynamicObject data = get4Save(signature, source, sn, tag, oldSn);
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_license");
        }
        data.set("type", license.getRealType());
        data.set("activedate", license.getCreateDate());
        // 保存时，去除过期时间毫秒相关时间
        data.set("expdate", DateUtils.getDateWithoutMs(license.getExpireDate()));
        data.set("prodinstcode", license.getProductInstanceID());
        data.set("product", license.getSoftwareName());
        data.set("productno", sn);
        data.set("cdkey", license.getCdKey());
        data.set("softwarecode", signature);
        data.set("industry", source);
        data.set("licensesource", tenant.getLicenseSource().getValue());
        data.set("producttag", tag);
        data.set("enable", "1");
        data.set("file", fileId);
        // 版本为空时使用产品版本
        String version = license.getVersion();
        if (StringUtils.isEmpty(version)) {
            version = license.getProductVersion();
        }
        data.set("productversion", version);

        // Existing detail entries are cleared, so the stored groups always reflect only the newest
        // content.
        DynamicObjectCollection mcLicDetails = data.getDynamicObjectCollection("mc_licensedetail");
        mcLicDetails.clear();

        // A serial number containing "ISV" treats every group as an ISV group; otherwise only
        // modules that carry an ISV code are.
        boolean isv = sn.toUpperCase().contains("ISV");
        List moduleDetails = license.getModuleDetails();
        // An empty module list throws, and the caller's transaction rolls back the file already
        // saved.
        if (moduleDetails.isEmpty()) {
            throw new Exception("许可文件中分组列表为空，请检查");
        }

        int index = 1;
        for (Object detail : moduleDetails) {
            ModuleLicenseInfo info = (ModuleLicenseInfo) detail;
            String groupNumber = info.getModuleName();
            if (StringUtils.isEmpty(groupNumber)) {
                continue;
            }

            // ISV groups are created or updated from the module itself; a non-ISV module whose
            // number is not registered yields no group and is skipped without error.
            DynamicObject group = LicenseGroupService.getByNumber(groupNumber);
            if (isv || LicenseGroupService.hasIsvCode(info)) {
                group = LicenseGroupService.save4IsvLicense(info);
            }

            if (null == group) {
                continue;
            }

            List<Map<String, Object>> rentRange = info.getRentRange();
            // A module without rent ranges gets one range covering its whole begin-to-end span and
            // license count. Dates are written as strings because every range is parsed back from
            // strings below, and the range is appended to the list the module returned.
            if (rentRange.isEmpty()) {
                Map<String, Object> range = new HashMap<>();
                range.put("beginDate", DateUtils.getDate(info.getBeginDate().getTime(), "yyyy-MM-dd HH:mm:ss"));
                range.put("endDate", DateUtils.getDate(info.getEndDate().getTime(), "yyyy-MM-dd HH:mm:ss"));
                range.put("count", info.getLicenseNum());

                rentRange.add(range);
            }

            Date endDate;
            // Each range becomes its own detail entry for the same group, so a group rented in
            // three periods produces three entries. Counts start at zero assigned and zero
            // remaining.
            for (Map<String, Object> range : rentRange) {
                endDate = DateUtils.getDateByString((String) range.get("endDate"));

                DynamicObject mcLicDetail = mcLicDetails.addNew();
                mcLicDetail.set("seq", index);
                mcLicDetail.set("group", group.getPkValue());
                mcLicDetail.set("assignedcount", 0);
                mcLicDetail.set("remaincount", 0);
                mcLicDetail.set("totalcount", range.get("count"));
                mcLicDetail.set("groupactivedate", DateUtils.getDateByString((String) range.get("beginDate")));
                mcLicDetail.set("groupexpdate", endDate);

                // 保存与分组对应的应用
                setLicenseApps(mcLicDetail, info);
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    private static void setLicenseApps(DynamicObject mcLicDetail, ModuleLicenseInfo info) {
        // The form of the first sub-module decides how all of them are read: maps carry the app
        // number under "simpleCode", otherwise each item is the number itself. Empty and repeated
        // numbers are skipped.
        List subModules = info.getSubModules();
        if (subModules.isEmpty()) {
            return;
        }

        Object subModule = subModules.get(0);
        // The entry's app list is cleared before refilling.
        DynamicObjectCollection appDetails = mcLicDetail.getDynamicObjectCollection("app");
        appDetails.clear();

        List<String> appNumbers = new ArrayList<>();
        if (subModule instanceof Map) {
            // 子模块为应用信息
            for (Object item : subModules) {
                Map<String, Object> app = (Map<String, Object>) item;
                String appNumber = (String) app.get("simpleCode");
                if (StringUtils.isEmpty(appNumber) || appNumbers.contains(appNumber)) {
                    continue;
                }

                appNumbers.add(appNumber);
            }
        } else {
            // 子模块仅为应用编码
            for (Object item : subModules) {
                String appNumber = (String) item;
                if (StringUtils.isEmpty(appNumber) || appNumbers.contains(appNumber)) {
                    continue;
                }

                appNumbers.add(appNumber);
            }
        }

        // Only app numbers registered in bos_devportal_bizapp are linked; unknown numbers are
        // dropped without error.
        DynamicObject[] apps = getLicenseApps(appNumbers);
        for (DynamicObject app : apps) {
            DynamicObject appDetail = appDetails.addNew();
            appDetail.set("fbasedataid", app.get("id"));
        }
    }

    /**
     * 通过应用编码获取许可中对应的应用
     *
     * @param appNumbers 应用编码列表
     * @return 登记过的应用
     */
    private static DynamicObject[] getLicenseApps(List<String> appNumbers) {
        // 通过编码获取登记过的应用元数据
        return BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", new QFilter[]{
                new QFilter("number", "in", appNumbers)
        });
    }

    /**
     * Takes one matching detail row of an enabled license for the signature. Group dates are
     * preferred and the header dates fill in when they are missing; the window is exclusive at
     * both ends. Without any such row the answer comes from the temporary-license check.
     */
    public static boolean hasGroupRight(long tenantId, String signature, long groupId) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_license", "activedate,expdate,mc_licensedetail.groupactivedate as groupactivedate,mc_licensedetail.groupexpdate as groupexpdate", new QFilter[]{
                new QFilter("softwarecode", "=", signature),
                new QFilter("enable", "=", "1"),
                new QFilter("mc_licensedetail.group", "=", groupId)
        });
        if (Objects.isNull(data)) {
            return TmpLicenseUtils.hasGroupRight(tenantId, groupId);
        }

        Date activeDate = data.getDate("groupactivedate");
        if (Objects.isNull(activeDate)) {
            activeDate = data.getDate("activedate");
        }

        Date expireDate = data.getDate("groupexpdate");
        if (Objects.isNull(expireDate)) {
            expireDate = data.getDate("expdate");
        }

        Date now = new Date();
        return now.after(activeDate) && now.before(expireDate);
    }

    /**
     * Builds a JSON view of a parsed license with dates formatted as "yyyy-MM-dd HH:mm:ss". The
     * product info list is added only when the license has one.
     */
    public static JSONObject getLicenseContent(License license) {
        JSONObject content = new JSONObject();
        content.put("id", license.getId());
        content.put("productID", license.getProductID());
        content.put("productTag", license.getProductTag());
        content.put("industry", license.getIndustry());
        content.put("userName", license.getId());
        content.put("softwareName", license.getSoftwareName());
        content.put("version", license.getVersion());
        content.put("productVersion", license.getProductVersion());
        content.put("softwareCode", license.getSoftwareCode());
        content.put("trial", license.isTrial());
        content.put("licenseType", license.getLicenseType());
        content.put("licCreateDate", DateUtils.formatDate(license.getLicCreateDate(), "yyyy-MM-dd HH:mm:ss"));
        content.put("createDate", DateUtils.formatDate(license.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
        content.put("expireDate", DateUtils.formatDate(license.getExpireDate(), "yyyy-MM-dd HH:mm:ss"));
        content.put("regUsers", license.getRegUsers());
        content.put("productInstanceID", license.getProductInstanceID());
        content.put("moduleDetails", license.getModuleDetails());
        content.put("type", license.getType());
        content.put("source", license.getSource());

        // KBC => ICRM
        List<LicenseProductInfo> productInfoList = license.getProductInfoList();
        if (Objects.nonNull(productInfoList)) {
            content.put("productInfos", productInfoList);
        }

        content.put("sceneType", license.getSceneType());
        content.put("showWatermark", license.isShowWatermark());
        return content;
    }

    /**
     * Lowers only the first character, so "SoftwareCode" becomes "softwareCode" and keys already
     * starting lower-case are returned unchanged. An empty string throws, since it has no first
     * character.
     */
    private static String toLowerCaseFirstOne(String s) {
        if (Character.isLowerCase(s.charAt(0))) {
            return s;
        } else {
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }
    }

    /**
     * 根据产品号，获取对应产品名称
     *
     * @param product 产品号
     * @return 产品名
     */
    public static String getProductName(String product) {
        // Falls back to the product value itself when Constants.SOFTWARE_MAP has no non-empty name
        // for it.
        String name = Constants.SOFTWARE_MAP.get(product);
        if (StringUtils.isNotEmpty(name)) {
            return name;
        }

        return product;
    }

    private static String getKbcSecretKey(String content) {
        try {
            // Uses javax.json rather than fastjson. Non-JSON text, arrays and non-string secretKey
            // values all throw inside the try, so only a JSON object with a string secretKey
            // returns non-null.
            JsonReader reader = Json.createReader(new StringReader(content));
            JsonObject json = reader.readObject();
            if (Objects.isNull(json.get("secretKey"))) {
                return null;
            }
            return json.getString("secretKey");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isICRMLicense(String content) {
        try {
            // True for a JSON object with a non-null "data" member. Text that is not a JSON
            // object, such as a "[" section, throws and yields false.
            JSONObject json = JSONObject.parseObject(content);
            return Objects.nonNull(json.get("data"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isREGLicense(String content) {
        // Reached only after both JSON checks failed. Only the first character is tested, so
        // content with leading whitespace falls through to the cache parser.
        return content.startsWith("[");
    }

}
