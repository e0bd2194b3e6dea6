/*
 * Turns an already parsed V1 patch descriptor (the inherited kdpkgs) into upgrade inputs: jar
 * download and storage entries, static resource URL lists, per-product version info and a flag for
 * standard packages. Products and apps are filtered by PatchXmlUtil skip rules and by comparing
 * the patch version with the version currently recorded for the cluster, where a force flag lets
 * an older version through. Resource IDs listed on apps or on the static resource element are
 * resolved to kdpkg entries. Their source paths are joined to the HTTP root and the document path,
 * with backslashes instead of slashes when the root is a Windows local path.
 */
package kd.bos.mc.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Description;
import kd.bos.mc.xml.pkg.Format;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.StaticResource;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * V1版本升级补丁XML解析实现
 */
public class XmlParserV1 extends AbstractXmlParser {

    public XmlParserV1(DocPathValue docPathValue, String productNumber, List<DataCenter> dataCenters, Environment environment, List<String> customDmNames) {
        super(docPathValue, productNumber, dataCenters, environment, customDmNames);
    }

    private static final Logger LOGGER = LoggerBuilder.gotLogger(XmlParserV1.class);

    @Override
    public List<Jar> jarAnalysis() {
        // When the HTTP root is a Windows local path, the URL base becomes Windows.getTruePath of
        // the bare root with no trailing slash added, and isWindows switches the per-jar paths
        // below to backslashes.
        String rootPath = ConfigUtils.getHttpRootPath();
        String rootHttpUrl = rootPath + "/";
        // The warehouse path is made to end with File.separator so that docPath can be appended
        // directly when wholeFilePath is built.
        String warehousePath = formatDirPathWithSeparator(ConfigUtils.getPatchWareHousePath());
        boolean isWindows = false;
        if (Tools.isWindowsLoaclPath(rootHttpUrl)) {
            rootHttpUrl = Windows.getTruePath(rootPath);
            isWindows = true;
        }
        List<Jar> result = new ArrayList<>();

        for (Product product : kdpkgs.getProducts()) {

            //获取升级产品包含的资源ID
            if (PatchXmlUtil.isSkipProd(product, productNumbers)) {
                continue;
            }

            //补丁中的产品号、产品版本号
            String prodNum = product.getName();
            String prodVer = product.getVersion();
            boolean prodForce = product.isForce();
            //获取当前集群的产品版本号
            String oldVersion = currentClusterVersions.get(prodNum);

            //比较集群和补丁产品之间版本号决定是否执行升级
            boolean cp = compareClusterVerWithProd(oldVersion, prodVer, prodForce);
            if (!cp) {
                continue;
            }

            List<String> rsIds = new ArrayList<>();
            for (App app : product.getApp()) {
                if (PatchXmlUtil.isSkipApp(app)) {
                    continue;
                }

                String appVer = app.getVersion();
                String isForce = app.getForce();
                String appRs = app.getResource();
                // Each app is compared against the product's cluster version, not an app-specific
                // one, and its force flag arrives as a string.
                boolean ca = compareClusterVerWithApp(oldVersion, appVer, isForce);
                if (!ca) {
                    continue;
                }

                // The resource attribute is a comma-separated ID list; empty segments are dropped,
                // so "a,,b" yields IDs a and b.
                for (String rs : appRs.split(",")) {
                    if (StringUtils.isEmpty(rs)) {
                        continue;
                    }
                    rsIds.add(rs);
                }
            }
            // IDs collected from every accepted app of this product are resolved together, with
            // "jar" passed as the type filter.
            for (Kdpkg kdpkg : PatchXmlUtil.getKdpkgByIds(kdpkgs, rsIds, "jar")) {
                String srcPath = PatchXmlUtil.getSourcePath(kdpkg);
                String downUrlPath = rootHttpUrl + docPath.getPath() + "/" + srcPath;
                String outPath = kdpkg.getOutputPath();
                String name = kdpkg.getName();

                // Example: srcPath "lib/x/" becomes "lib\x", and the download path becomes root +
                // docPath + "\lib\x".
                if (isWindows) {// isWindows时重新计算各路径
                    if (StringUtils.isNotEmpty(srcPath)) {
                        if (srcPath.endsWith("/")) {
                            srcPath = srcPath.substring(0, srcPath.length() - 1);
                        }
                        srcPath = srcPath.replace('/', '\\');
                    }
                    downUrlPath = rootHttpUrl + docPath.getPath() + "\\" + srcPath;
                }
                // Local copy path in the patch warehouse; unlike downUrlPath it ends with the file
                // name, and slashes in srcPath become the platform separator.
                String wholeFilePath = warehousePath + docPath.getPath() + File.separator + formatSeparator(srcPath) + File.separator + name;

                // downUrlPath stops at the source directory, so the Linux app store updater
                // appends "/" + name itself before downloading.
                Jar jar = Jar.create().name(name).prodNum(prodNum).secret(PatchXmlUtil.getSecret(kdpkg)).srcPath(srcPath)
                        .outPath(outPath).downUrlPath(downUrlPath).wholeFilePath(wholeFilePath).build();
                result.add(jar);
            }
        }
        return result;
    }



    @Override
    public String getPatchDescription() {
        Description description = kdpkgs.getDescription();
        // Time and content are each followed by the platform line separator.
        String separator = System.getProperty("line.separator");
        return description.getTime() + separator + description.getContent() + separator;
    }

    @Override
    public HashMap<String, Object> getStaticRs() {
        // 获取静态资源下载地址
        String rootPath = ConfigUtils.getHttpRootPath();
        // The same separator flag is used to join both the download URL and the relative file
        // path.
        boolean isWindows = Tools.isWindowsLoaclPath(rootPath);
        String fFlag = isWindows ? "\\" : "/";
        String envRsPath = environment.getStatic_rs_machine_path();

        // This check runs before the patch is inspected, so an environment with no static resource
        // directory fails here even for patches that carry no static resources.
        if (StringUtils.isEmpty(envRsPath)) {
            ErrorCode error = new ErrorCode(String.valueOf(601), "集群静态资源目录不允许为空");
            throw new KDException(error);
        }

        String rootHttpUrl = rootPath + fFlag;

        StaticResource staticResource = kdpkgs.getStaticResource();
        // Returns null when the patch has no static resource element, or when its version or
        // resource list is empty.
        if (Objects.isNull(staticResource)) {
            return null;
        }
        String staticVer = staticResource.getVersion();
        String staticRs = staticResource.getResource();
        boolean noStaticResource = org.apache.commons.lang3.StringUtils.isAnyEmpty(staticVer, staticRs);
        if (noStaticResource) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        // Unknown IDs and entries whose type is not "staticResource" are skipped, not reported.
        for (String rsId : staticRs.split(",")) {
            Kdpkg kdpkg = PatchXmlUtil.getKdpkgById(kdpkgs, rsId);
            if (Objects.isNull(kdpkg)) {
                continue;
            }
            if (!"staticResource".equals(kdpkg.getType())) {
                continue;
            }
            String sourcePath;
            // Compatible with sourcepath and sourcePath
            if (StringUtils.isEmpty(kdpkg.getSourcePath())) {
                sourcePath = kdpkg.getSourcepath();
            } else {
                sourcePath = kdpkg.getSourcePath();
            }
            String name = kdpkg.getName();
            // 补丁包对应的下载地址
            String url = CommonUtils.getUrlPath(addFileSep(fFlag, rootHttpUrl, docPath.getPath(), sourcePath, name));
            // 补丁包对应的文件路径
            String filePath = addFileSep(fFlag, docPath.getPath(), sourcePath, name);

            // getUrlPath output uses slashes, so on Windows the URL is converted back to
            // backslashes.
            if (isWindows) {
                url = url.replace('/', '\\');
            }
            urls.add(url);
            filePaths.add(filePath);
        }
        // Null also covers the case where the ID list is non-empty but none of the IDs resolved to
        // a static resource entry.
        if (urls.isEmpty()) {
            return null;
        }
        // urls and filePaths are parallel lists in resource order; remoteDir is the environment's
        // static resource directory.
        HashMap<String, Object> result = new HashMap<>(10);
        result.put("urls", urls);
        result.put("filePaths", filePaths);
        result.put("isWindows", isWindows);
        result.put("remoteDir", envRsPath);
        return result;
    }

    @Override
    protected Map<String, ProductInfo> getProductInfo() {
        Map<String, ProductInfo> info = new HashMap<>();
        try {
            Set<Product> products = kdpkgs.getProducts();
            for (Product product : products) {
                String productNumber = product.getName();
                String productName = product.getNameCN();
                String productVer = product.getVersion();
                // Products the skip rule would drop are still reported when the patch carries a
                // static resource element, whatever that element contains.
                if (PatchXmlUtil.isSkipProd(product, productNumbers)) {
                    //跳过的产品仅在补丁含静态资源时保留
                    StaticResource staticResource = kdpkgs.getStaticResource();
                    if (staticResource == null) {
                        continue;
                    }
                }
                String oldVersion = currentProductVersions.get(productNumber);
                int compare;
                if (StringUtil.isEmpty(oldVersion)) {
                    compare = 1;  //集群无版本信息，视为升级。
                } else {
                    compare = Tools.compareVersion(productVer, oldVersion);
                }
                if (compare < 0 && !product.isForce()) {
                    continue;
                }

                String displayName = PatchXmlUtil.getDisplayName(product);
                String releaseTime = PatchXmlUtil.getReleaseTime(product);
                String isv = kdpkgs.getIsv();
                Format format = kdpkgs.getFormat();
                ProductInfo productInfo = new ProductInfo.Builder(productNumber, productName, productVer, oldVersion)
                        .displayName(displayName).releaseTime(releaseTime).isv(isv).formatVer(format).build();
                info.put(productNumber, productInfo);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return info;
    }

    @Override
    protected boolean isStandard() {
        String isv = kdpkgs.getIsv();
        if (!"kingdee".equalsIgnoreCase(isv)) {
            return false;
        }
        // Stays false when the product set is empty, so a patch with no products never counts as
        // standard.
        boolean isStandard = false;
        for (Product product : kdpkgs.getProducts()) {
            String prodName = product.getName();
            boolean isKdProd = "cosmic_bos".equalsIgnoreCase(prodName) || "cosmic_biz".equalsIgnoreCase(prodName);
            if (!isKdProd) {
                return false;
            }
            isStandard = true;
        }
        return isStandard;
    }

    /**
     * Appends each non-empty part, adding the separator only when the part does not already end
     * with it, then drops the final character. That character is always a separator, so the result
     * has no trailing separator.
     */
    private String addFileSep(String separator, String... strings) {
        StringBuilder res = new StringBuilder();
        for (String string : strings) {
            if (!StringUtils.isEmpty(string)) {
                if (string.endsWith(separator)) {
                    res.append(string);
                } else {
                    res.append(string).append(separator);
                }
            }
        }
        return res.substring(0, res.length() - 1);
    }

    /**
     * Accepts when the cluster has no version, or compareVersion(patch, cluster) returns 0 or 1,
     * or the product is forced. Example: cluster 1.0 with patch 1.1 gives 1 and is accepted; patch
     * 0.9 is accepted only if forced.
     */
    private boolean compareClusterVerWithProd(String clusterVer, String prodVer, boolean prodForce) {
        int compare = StringUtils.isEmpty(clusterVer) ? 1 : Tools.compareVersion(prodVer, clusterVer);
        return compare == 0 || compare == 1 || prodForce;
    }

    /**
     * Same rule as for products, but the force value is a string, so only "true" in any letter
     * case forces the app.
     */
    private boolean compareClusterVerWithApp(String clusterVer, String appVer, String isForce) {
        int compare = StringUtils.isEmpty(clusterVer) ? 1 : Tools.compareVersion(appVer, clusterVer);
        return compare == 0 || compare == 1 || Boolean.parseBoolean(isForce);
    }

    private String formatDirPathWithSeparator(String origin) {
        // The directory path from CommonUtils.getDirPath gets File.separator appended only when it
        // does not already end with one.
        String dirPath = CommonUtils.getDirPath(origin);
        if (dirPath.endsWith(File.separator)) {
            return dirPath;
        }
        return dirPath + File.separator;
    }

    private static String formatSeparator(String origin) {
        // Converts slash-separated descriptor paths to the platform separator; backslash paths
        // pass through unchanged.
        return origin.replace("/", File.separator);
    }
}
