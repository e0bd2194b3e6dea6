/*
 * Reads and checks gray patches kept under the gray root of the patch repository. It loads the
 * gray release list, loads a patch's package description by its path in that list, and validates a
 * patch before a gray upgrade. The validators report problems by throwing GrayUpgradeException,
 * while isGrayPatch and getAppIds only inspect the parsed description.
 */
package kd.bos.mc.upgrade.gray;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.ReleaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * 灰度补丁(补丁仓库grayPatch目录)的补丁清单及描述文件解析与校验
 */
public class GrayPatchXmlUtil {

    /**
     * 灰度补丁清单文件名
     */
    private static final String GRAY_RELEASE_LIST_FILE_NAME = "grayReleaseList.xml";

    /**
     * 产品编码只能由字母、数字和下划线组成
     */
    private static final Pattern PROD_NUM_PATTERN = Pattern.compile("^\\w+$");

    private GrayPatchXmlUtil() {
    }

    /**
     * 获取灰度补丁清单，读取失败时返回null
     */
    public static ReleaseList getGrayReleaseList() {
        String rootPath = ConfigUtils.getHttpRootPath();
        // Whether the root is a Windows local path is passed to the parser together with the gray
        // directory under that root.
        boolean isWindows = Tools.isWindowsLoaclPath(rootPath);
        return PatchXmlUtil.parseXml(isWindows, rootPath + "/" + PatchUpload.GRAY_ROOT, GRAY_RELEASE_LIST_FILE_NAME, ReleaseList.class);
    }

    /**
     * 获取灰度补丁的描述文件
     *
     * @param relativePath 补丁在灰度补丁目录下的相对路径(灰度补丁清单中的path)
     */
    public static Kdpkgs getKdpkgs(String relativePath) {
        return PatchXmlUtil.getKdpkgs(getGrayRelativePath(relativePath));
    }

    /**
     * 灰度补丁相对补丁仓库根目录的路径，以分隔符结尾
     */
    public static String getGrayRelativePath(String relativePath) {
        return Tools.getPathString(PatchUpload.GRAY_ROOT + File.separator + relativePath);
    }

    /**
     * 含合法版本标识(appGroup)的补丁为灰度补丁
     */
    public static boolean isGrayPatch(Kdpkgs kdpkgs) {
        String appGroup = kdpkgs.getAppGroup();
        // A missing tag, or one that GrayAppUtils.validate rejects, marks an ordinary patch.
        return !JaxbUtils.isNull(appGroup) && GrayAppUtils.validate(appGroup);
    }

    /**
     * 补丁中所有应用的appId，去重排序后逗号分隔
     */
    public static String getAppIds(Kdpkgs kdpkgs) {
        // A TreeSet removes duplicates and sorts as text: app id lists 'b,a' and 'a, c' give
        // a,b,c. Products without apps are skipped, and no apps at all gives an empty string.
        Set<String> appIds = new TreeSet<>();
        for (Product product : kdpkgs.getProducts()) {
            if (product.getApp() == null) {
                continue;
            }
            for (App app : product.getApp()) {
                if (StringUtils.isNotEmpty(app.getAppIds())) {
                    Arrays.stream(app.getAppIds().split(",")).map(String::trim)
                            .filter(StringUtils::isNotEmpty).forEach(appIds::add);
                }
            }
        }
        return String.join(",", appIds);
    }

    /**
     * 校验灰度补丁的产品编码
     */
    public static void validateIllegalProNum(Kdpkgs kdpkgs) {
        Set<Product> products = kdpkgs.getProducts();
        if (products == null || products.isEmpty()) {
            throw new GrayUpgradeException("灰度补丁描述文件不正确，缺少产品信息");
        }
        for (Product product : products) {
            String prodNum = product.getName();
            // Without the Unicode flag, \w matches only ASCII letters, digits and underscore, so
            // ab_1 passes and ab-1 or ab 1 fails. A null or empty name fails too, and the first
            // bad product ends the check.
            if (StringUtils.isEmpty(prodNum) || !PROD_NUM_PATTERN.matcher(prodNum).matches()) {
                throw new GrayUpgradeException(String.format("灰度补丁产品编码[%s]不合法，只能由字母、数字和下划线组成", prodNum));
            }
        }
    }

    /**
     * 校验版本标识未被灰度中的升级占用
     */
    public static void validateExistAppGroup(long envId, String appGroup) {
        // Rejects a tag that GrayVersionService reports as already having a gray upgrade in
        // progress in this environment.
        if (GrayVersionService.isGrayingAppGroup(envId, appGroup)) {
            throw new GrayUpgradeException(String.format("版本标识%s已存在灰度中的升级记录，请更换版本标识或先结束该灰度", appGroup));
        }
    }

    /**
     * 校验产品不在灰度中(灰度中、完成或终止灰度处理中)
     */
    public static void validateProdNum(long envId, String prodNum) {
        if (StringUtils.isEmpty(prodNum)) {
            throw new GrayUpgradeException("产品编码不能为空");
        }
        DynamicObject grayVersion = GrayVersionService.loadSingle(envId, prodNum);
        // A new gray upgrade may start only when the product has no record or its record is
        // TERMINATED; any other state, including a null one, is rejected.
        if (grayVersion != null && !GrayAppUtils.GrayState.TERMINATED.name().equals(grayVersion.getString("state"))) {
            throw new GrayUpgradeException(String.format("产品%s存在未结束的灰度升级，请先完成或终止灰度", prodNum));
        }
    }
}
