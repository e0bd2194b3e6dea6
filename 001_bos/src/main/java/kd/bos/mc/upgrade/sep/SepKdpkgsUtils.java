/*
 * Turns parsed split-application patch descriptors (KdpkgsV2) into upgrade work items: jar
 * entries, DM packages grouped and ordered per data center, and lists of static resource files.
 * Each app in a descriptor names its packages by comma-separated ids, which are resolved by id and
 * type against the descriptor's kdpkg set, or its increment set for format 4.0. Locations are
 * built by joining the warehouse root with each patch's relative path and each package's source
 * path. The warehouse root is the configured HTTP root for URLs and the configured warehouse
 * directory for local files. supportSepVersionCheck rejects descriptors whose format version is
 * not listed, and isIncludeNeedUpgradeInfo throws when the jar, DM and static resource results are
 * all empty.
 */
package kd.bos.mc.upgrade.sep;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.DMComparator;
import kd.bos.mc.upgrade.DMComparatorFactory;
import kd.bos.mc.upgrade.DMFilter;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.ReleaseTimeWrapper;
import kd.bos.mc.version.StarryDisplayNameWrapper;
import kd.bos.mc.version.StdDisplayNameWrapper;
import kd.bos.mc.xml.seppkg.App;
import kd.bos.mc.xml.seppkg.Format;
import kd.bos.mc.xml.seppkg.Increment;
import kd.bos.mc.xml.seppkg.Kdpkg;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.Region;
import kd.bos.mc.xml.seppkg.Remove;
import kd.bos.mc.xml.seppkg.StaticResource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class SepKdpkgsUtils {


    /**
     * Format versions accepted by supportSepVersionCheck, matched as exact strings. "4.0" also
     * enables increment-based jar parsing in parseJar when the descriptor has increments.
     */
    public static final String[] SUPPORT_SEP_FORMAT_VER = new String[]{"2.0", "3.0", "3.1", "3.2", "4.0"};
    /**
     * Arrays.asList gives a fixed-size list view backed by the array, so contains() sees the same
     * five values.
     */
    public static final List<String> SUPPORT_SEP_FORMAT_VER_LIST = Arrays.asList(SepKdpkgsUtils.SUPPORT_SEP_FORMAT_VER);

    private SepKdpkgsUtils() {
    }


    /**
     * Prefers the product-level release time and falls back to the descriptor-level one when the
     * product value is null or empty.
     */
    public static ReleaseTimeWrapper<KdpkgsV2> releaseTimeWrapper = kdpkgsV2 -> {
        return StringUtils.isEmpty(kdpkgsV2.getProduct().getReleaseTime()) ? kdpkgsV2.getReleaseTime() : kdpkgsV2.getProduct().getReleaseTime();
    };

    /**
     * Falls back to the product version when the product has no display name.
     */
    public static DisplayNameWrapper<KdpkgsV2> displayNameWrapper = kdpkgsV2 -> {
        return StringUtils.isEmpty(kdpkgsV2.getProduct().getDisplayName()) ? kdpkgsV2.getProduct().getVersion() : kdpkgsV2.getProduct().getDisplayName();
    };
    /**
     * Falls back to the product version, the same fallback displayNameWrapper uses, when no
     * standard display name is set.
     */
    public static StdDisplayNameWrapper<KdpkgsV2> stdDisplayNameWrapper = kdpkgsV2 -> {
        return StringUtils.isEmpty(kdpkgsV2.getProduct().getStdDisplayName()) ? kdpkgsV2.getProduct().getVersion() : kdpkgsV2.getProduct().getStdDisplayName();
    };
    /**
     * Unlike the other wrappers, this one falls back to an empty string, so the DM builder never
     * receives null from it.
     */
    public static StarryDisplayNameWrapper<KdpkgsV2> starryDisplayNameWrapper = kdpkgsV2 -> {
        return StringUtils.isEmpty(kdpkgsV2.getProduct().getStarryDisplayName()) ? "" : kdpkgsV2.getProduct().getStarryDisplayName();
    };

    /**
     * 解析出remove标签配置的信息
     *
     * @param kdpkgsV2s kdpkgs_v2.xml解析后的对象
     * @return 类型为type是"jar"的删除信息
     */
    public static List<RemoveItem> parseRemoveItems(Collection<KdpkgsV2> kdpkgsV2s) {
        // Results from all descriptors are appended in iteration order, and the same removal named
        // in two descriptors yields two items.
        List<RemoveItem> removeItems = new ArrayList<>();
        for (KdpkgsV2 kdpkgsV2 : kdpkgsV2s) {
            Set<Remove> removes = kdpkgsV2.getRemoves();
            if (removes != null && !removes.isEmpty()) {
                removeItems.addAll(removes.stream().filter(remove -> remove.getType().equals("jar")).map(remove ->
                        new RemoveItem(remove.getName(), remove.getOutputPath())
                ).collect(Collectors.toList()));
            }
        }

        return removeItems;
    }


    /**
     * 从kdpkgs_v2.xml对象中获取jar包集合
     *
     * @param kdpkgsV2 kdpkgs_v2.xml解析后的对象
     * @param path     相对路径
     * @return jar包路径和其他信息的列表
     */
    public static List<Jar> parseJar(KdpkgsV2 kdpkgsV2, String path) {
        String warehouseUrl = getPatchWarehouseUrlWithSeparator();
        String warehousePath = getPatchWarehousePath();
        // Gives path a trailing File.separator so that path + srcPath below has a separator
        // between them.
        path = formatDirPathWithSeparator(path);
        // windows 本地测试需要 替换分隔符
        boolean isWindows = warehouseUrl.startsWith("file://");
        path = CommonUtils.getCorrectPath(path, isWindows);
        // A 4.0 descriptor without an increments element still goes through the kdpkg branch, as
        // do all other versions.
        if (StringUtils.equals(kdpkgsV2.getFormat().getVer(), "4.0") && kdpkgsV2.getIncrements() != null) {
            return parseJarByIncrement(kdpkgsV2, isWindows, warehouseUrl, warehousePath, path);
        } else {
            return parseJarByKdPkg(kdpkgsV2, isWindows, warehouseUrl, warehousePath, path);
        }
    }

    private static List<Jar> parseJarByKdPkg(KdpkgsV2 kdpkgsV2, boolean isWindows, String warehouseUrl, String warehousePath, String path) {
        List<Jar> jars = new ArrayList<>();
        // A descriptor with no apps yields an empty list rather than null.
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (apps == null || apps.isEmpty()) {
            return jars;
        }
        // 获取type为jar的kdpkgs
        String type = "jar";

        Set<Kdpkg> kdpkgSet = kdpkgsV2.getKdpkg();

        String productNum = kdpkgsV2.getProduct().getName();

        for (App app : apps) {
            String appName = app.getName();
            String resource = app.getResource();
            // Apps without a resource attribute reference no packages and are skipped.
            if (resource == null) {
                continue;
            }
            // Ids are not trimmed, so "a, b" looks up "a" and " b".
            String[] Ids = resource.split(",");
            for (String Id : Ids) {
                // Ids that match no kdpkg of type "jar" (for example dm or staticResource ids) are
                // silently ignored.
                Kdpkg kdpkg = getKdpkg(kdpkgSet, Id, type);
                if (kdpkg != null) {
                    String name = kdpkg.getName();
                    String outPath = formatSeparator(kdpkg.getOutputPath());
                    String srcPath = CommonUtils.getCorrectPath(kdpkg.getSourcePath(), isWindows);

                    // The download URL stops at the source directory, while wholeFilePath adds the
                    // file name. For path "p1/" and srcPath "lib", downUrlPath is warehouseUrl +
                    // "p1/lib", and wholeFilePath is warehousePath + "p1/" + "lib" with a trailing
                    // separator, followed by the jar name.
                    String downUrlPath = warehouseUrl + path + srcPath;
                    String wholeFilePath = warehousePath + path + formatDirPathWithSeparator(srcPath) + name;

                    Jar jar = Jar.create().app(appName).secret(PatchXmlUtil.getSecret(kdpkg)).name(name)
                            .prodNum(productNum).outPath(outPath).srcPath(srcPath).downUrlPath(downUrlPath)
                            .wholeFilePath(wholeFilePath).build();

                    jars.add(jar);
                }
            }

        }
        return jars;
    }

    private static List<Jar> parseJarByIncrement(KdpkgsV2 kdpkgsV2, boolean isWindows, String warehouseUrl, String warehousePath, String path) {
        List<Jar> jars = new ArrayList<>();
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (apps == null || apps.isEmpty()) {
            return jars;
        }
        // 获取type为jar的kdpkgs
        String type = "jar";

        Set<Increment> increments = kdpkgsV2.getIncrements();

        String productNum = kdpkgsV2.getProduct().getName();

        for (App app : apps) {
            String appName = app.getName();
            // Increment ids come from the app's increments attribute, not from resource as in the
            // kdpkg branch.
            String[] Ids = app.getIncrements().split(",");
            // Deduplicates by target within one app only, so the same target listed by two apps
            // produces two Jar entries.
            Set<String> targets = new HashSet<>();
            for (String Id : Ids) {
                Increment increment = getIncrement(increments, Id, type);
                if (increment != null) {
                    String target = increment.getTarget();
                    if (!targets.contains(target)) {
                        String outPath = formatSeparator(increment.getOutputPath());
                        String srcPath = CommonUtils.getCorrectPath(increment.getSourcePath(), isWindows);

                        String downUrlPath = warehouseUrl + path + srcPath;
                        String wholeFilePath = warehousePath + path + formatDirPathWithSeparator(srcPath) + target;

                        // The file name is the increment's target, and the secret is read directly
                        // from the increment rather than through PatchXmlUtil.getSecret.
                        Jar jar = Jar.create().app(appName).secret(increment.getSecret()).name(target)
                                .prodNum(productNum).outPath(outPath).srcPath(srcPath).downUrlPath(downUrlPath)
                                .wholeFilePath(wholeFilePath).build();
                        jars.add(jar);
                        targets.add(target);
                    }
                }
            }

        }
        return jars;
    }

    /**
     * Returns a map with "dc_dms" (center id as string to DM count), "dm_count" (the sum) and
     * "dms" (one entry per matching data center, holding the data center and its ordered DM
     * groups). Returns null when no data center matches any DM.
     */
    public static Map<String, Object> parseDm(Long envId, Map<String/*relativePath*/, KdpkgsV2> pathKdpkgsV2Map, List<DataCenter> dataCenters) {
        Map<String, Object> res = new HashMap<>();
        List<Map<String, Object>> dms = new ArrayList<>(10);
        int allDMCount = 0;

        Map<String, Integer> dcDMs = new HashMap<>(dataCenters.size());

        // 1. 先缓存所有数据中心的dm
        List<DM> totalDM = filterAllDmInfo(pathKdpkgsV2Map);

        // The ordering rules come from a comparator chosen for this environment id.
        DMComparator comparator = DMComparatorFactory.comparator(envId);

        // 2. 根据数据中心的配置过滤
        for (DataCenter dataCenter : dataCenters) {
            // Each data center filters its own DM.copy of the shared list instead of totalDM
            // itself.
            List<DM> dcAllDM = DM.copy(totalDM);

            Map<String, Object> tmp = new HashMap<>();
            List<DM> dcDM = DMFilter.byDCVersion(dcAllDM, dataCenter.getVersions());
            int dcDMCount = dcDM.size();
            // A data center with no matching DM is left out of both "dms" and "dc_dms".
            if (dcDMCount == 0) {
                // 该 数据中心没有匹配到dm包
                continue;
            }
            // 排序数据中心的dm 包
            List<List<DM>> oderDcDms = comparator.oderDcDms(dcDM);

            tmp.put("datacenter", dataCenter);
            tmp.put("dms", oderDcDms);

            dms.add(tmp);

            // Keyed by center id as a string. A repeated id overwrites the earlier count here, but
            // allDMCount still adds both.
            dcDMs.put(String.valueOf(dataCenter.getCenterId()), dcDMCount);

            allDMCount += dcDMCount;
        }

        res.put("dc_dms", dcDMs);
        res.put("dm_count", allDMCount);
        res.put("dms", dms);

        // Example: two data centers matching 3 and 0 DMs give dc_dms {id1: 3}, dm_count 3 and one
        // dms entry, while 0 and 0 give null.
        if (Objects.equals(allDMCount, 0)) {
            // 所有数据中心都没有dm包
            return null;
        }

        return res;
    }

    public static Map<String, Object> parseStaticRs(Map<String/*relativePath*/, KdpkgsV2> pathKdpkgsMap, Environment environment) {
        HashMap<String, Object> res = new HashMap<>();
        List<String> urls = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        for (Map.Entry<String, KdpkgsV2> entry : pathKdpkgsMap.entrySet()) {
            KdpkgsV2 kdpkgsV2 = entry.getValue();
            StaticResource staticResource = kdpkgsV2.getStaticResource();
            // 只处理存在staticResource 记录的补丁
            if (Objects.isNull(staticResource)) {
                continue;
            }
            String resource = staticResource.getResource();
            String[] ss = resource.split(",");
            for (String id : ss) {
                // Only kdpkg entries of type "staticResource" match. Ids that resolve to nothing
                // are skipped.
                Kdpkg kdpkg = getKdpkg(kdpkgsV2.getKdpkg(), id, "staticResource");
                // kdpkg.xml 中不存在该 id
                if (Objects.isNull(kdpkg)) {
                    continue;
                }
                String relativePath = entry.getKey();
                String sourcePath = kdpkg.getSourcePath();
                String name = kdpkg.getName();

                // The remote directory, root URL and Windows flag do not depend on the loop
                // variables, so each iteration stores the same values.
                String staticRsPath = formatDirPathWithSeparator(environment.getStatic_rs_machine_path());

                String originWarehouseUrl = ConfigUtils.getHttpRootPath();
                boolean isWindows = Tools.isWindowsLoaclPath(originWarehouseUrl);

                // Example: relativePath "p1/", sourcePath "static" and name "a.zip" give filePath
                // "p1/static" + File.separator + "a.zip", with each "/" turned into
                // File.separator. fileUrl is that path prefixed with the HTTP root and another
                // separator.
                String fileUrl = originWarehouseUrl + File.separator + formatSeparator(relativePath + sourcePath + File.separator + name);
                urls.add(fileUrl);

                String filePath = formatSeparator(relativePath + sourcePath + File.separator + name);
                filePaths.add(filePath);

                // The keys are written only once some id resolves, so res stays empty and null is
                // returned when no patch supplies a static resource.
                res.put("urls", urls);
                res.put("remoteDir", staticRsPath);
                res.put("isWindows", isWindows);
                res.put("filePaths", filePaths);
            }

        }

        return res.isEmpty() ? null : res;
    }


    private static String formatDirPathWithSeparator(String origin) {
        // Appends File.separator only when the directory path from CommonUtils.getDirPath does not
        // already end with one, so repeated calls do not double it.
        String dirPath = CommonUtils.getDirPath(origin);
        if (dirPath.endsWith(File.separator)) {
            return dirPath;
        }
        return dirPath + File.separator;
    }


    /**
     * 从kdpkgSet中获取指定Id和type的Kdpkg对象
     *
     * @param kdpkgSet 要搜索的kdpkg集合
     * @param id       目标id
     * @param type     kdpkg类型，如jar、dm、staticResource
     * @return Kdpkg对象，不存在时返回null
     */
    private static Kdpkg getKdpkg(Set<Kdpkg> kdpkgSet, String id, String type) {
        // A null id throws NullPointerException. If several entries share the id and type, the
        // first one in set iteration order is returned.
        Objects.requireNonNull(id);
        for (Kdpkg kdpkg : kdpkgSet) {
            if (id.equals(kdpkg.getId()) && type.equals(kdpkg.getType())) {
                return kdpkg;
            }
        }
        return null;
    }

    private static Increment getIncrement(Set<Increment> increments, String id, String type) {
        // Same lookup as getKdpkg, applied to the increment set of format 4.0 descriptors.
        Objects.requireNonNull(id);
        for (Increment increment : increments) {
            if (id.equals(increment.getId()) && type.equals(increment.getType())) {
                return increment;
            }
        }
        return null;
    }

    private static String getPatchWarehouseUrlWithSeparator() {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        return httpRootPath;
    }

    private static String getPatchWarehousePath() {
        return formatDirPathWithSeparator(ConfigUtils.getPatchWareHousePath());
    }


    private static String formatSeparator(String origin) {
        // Converts forward slashes to the platform separator. On systems where File.separator is
        // "/" it returns the string unchanged.
        return origin.replace("/", File.separator);
    }

    private static String formatPath(String origin) {
        return origin.endsWith(File.separator) ? origin : origin + File.separator;
    }


    /**
     * 解析所有补丁中的dm包信息
     */
    private static List<DM> filterAllDmInfo(Map<String, KdpkgsV2> pathKdpkgsV2Map/*path,dm_kdpkgs_v2*/) {
        // Produces one DM for each resolved dm kdpkg of each app in each patch, carrying product,
        // app, version-label and location data.
        List<DM> res = new ArrayList<>();
        String warehouseUrl = getPatchWarehouseUrlWithSeparator();
        String warehousePath = getPatchWarehousePath();
        // windows 本地测试需要 替换分隔符
        boolean isWindows = warehouseUrl.startsWith("file://");
        String type = "dm";
        for (Map.Entry<String, KdpkgsV2> entry : pathKdpkgsV2Map.entrySet()) {
            String relativePath = entry.getKey();
            KdpkgsV2 kdpkgsV2 = entry.getValue();

            Product product = kdpkgsV2.getProduct();
            String productNum = product.getName();
            String productName = product.getNameCN();
            String productVer = product.getVersion();
            boolean productForce = product.isForce();

            // Language, release time, display names, ISV, format version and region are read once
            // per patch and shared by all of its DMs.
            String language = PatchXmlUtil.getLanguage(product);


            Set<Kdpkg> kdpkgSet = kdpkgsV2.getKdpkg();
            String releaseTime = releaseTimeWrapper.getReleaseTime(kdpkgsV2);
            String displayName = displayNameWrapper.getDisplayName(kdpkgsV2);// 开发版本号
            String stdDisplayName = stdDisplayNameWrapper.getStdDisplayName(kdpkgsV2); // 发布版本号
            String starryDisplayName = starryDisplayNameWrapper.getStarryDisplayName(kdpkgsV2);

            String isv = kdpkgsV2.getIsv();
            String formatVer = kdpkgsV2.getFormat().getVer();
            String regionType = getRegionType(kdpkgsV2);

            Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
            // Patches with a null or empty app set are skipped before any DM is built.
            if (CollectionUtils.isEmpty(apps)) {
                continue;
            }

            for (App app : apps) {
                String appVersion = app.getVersion();
                String appIds = app.getAppIds();
                String appName = app.getName();
                String appForce = app.getForce();

                String resource = app.getResource();
                if (resource == null) {
                    continue;
                }
                String[] Ids = resource.split(",");
                for (String Id : Ids) {
                    // Only kdpkg entries of type "dm" become DM entries. Jar and static resource
                    // ids in the same resource list are ignored here.
                    Kdpkg kdpkg = getKdpkg(kdpkgSet, Id, type);
                    if (kdpkg != null) {
                        String secret = PatchXmlUtil.getSecret(kdpkg);
                        String kdpkgName = kdpkg.getName();
                        String sourcePath = kdpkg.getSourcePath();

                        // dmUrl is passed through CommonUtils.getCorrectPath, while dmPath has its
                        // slashes converted. For relativePath "p1/", sourcePath "dm" and name
                        // "x.zip", dmPath is warehousePath + "p1/dm" + File.separator + "x.zip".
                        String dmUrl = warehouseUrl + CommonUtils.getCorrectPath(relativePath + sourcePath + File.separator + kdpkgName, isWindows);

                        String dmPath = formatSeparator(warehousePath + relativePath + sourcePath + File.separator + kdpkgName);

                        // isForce is true only when the product is forced and the app's force
                        // attribute parses as "true" (case-insensitive). A null or other value
                        // gives false.
                        DM dm = DM.create().isv(isv).displayName(displayName).releaseTime(releaseTime)
                                .stdDisplayName(stdDisplayName).formatVer(formatVer).regionType(regionType)
                                .starryDisplayName(starryDisplayName).productNumber(productNum)
                                .productName(productName).productVersion(productVer).ver(appVersion).appIds(appIds)
                                .appName(appName).isForce(productForce && Boolean.parseBoolean(appForce))
                                .secret(secret).dmUrl(dmUrl).dmPath(dmPath).name(kdpkgName).language(language).build();
                        res.add(dm);
                    }
                }
            }


        }
        return res;
    }

    public static void isIncludeNeedUpgradeInfo(List<Jar> jarZips, Map<String, Object> dmZips, Map<String, Object> staticRs) {
        // Null and empty count the same for all three inputs. A null from parseDm or parseStaticRs
        // therefore counts as no content.
        if (CollectionUtils.isEmpty(jarZips) && MapUtils.isEmpty(dmZips) && MapUtils.isEmpty(staticRs)) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.LACK_OF_UPDATE_CONTENT), "触发升级失败：未在已选择分应用补丁中解析到需要升级的内容，请上传最新的分应用补丁后再尝试升级。"));

        }
    }

    public static String getRegionType(KdpkgsV2 kdpkgsV2) {
        Region region = kdpkgsV2.getRegion();
        // Returns "" when the region element is absent. When it is present, its type is returned
        // as is, which may be null.
        if (Objects.isNull(region)) {
            return "";
        }
        return region.getType();
    }

    public static void supportSepVersionCheck(List<KdpkgsV2> kdpkgsV2s) {
        // Stops at the first bad descriptor. A missing format element and an unsupported or empty
        // version raise different error codes. An empty list passes.
        for (KdpkgsV2 kdpkgsV2 : kdpkgsV2s) {
            Format format = kdpkgsV2.getFormat();
            if (format == null) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_ILLEGAL_PATCH_FORMAT_VER), "illegal patch profile.");
                throw new KDException(errorCode);
            }
            String ver = format.getVer();
            if (StringUtils.isEmpty(ver) || !SUPPORT_SEP_FORMAT_VER_LIST.contains(ver)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_NOT_SUPPORTED_SEP_PATCH_FORMAT_VER), "illegal patch profile.");
                throw new KDException(errorCode);
            }
        }
    }

    /**
     * 获取补丁包中所有的app的ID，逗号分隔
     */
    @Deprecated
    public static String getAppIds(KdpkgsV2 kdpkgsV2) {
        // Returns "" when the product has no apps.
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (apps == null || apps.isEmpty()) {
            return "";
        }
        // TreeSet drops duplicate ids and sorts them lexicographically, so apps "b,a" and "a,c"
        // give "a,b,c".
        Set<String> appIdSet = new TreeSet<>();
        for (App app : apps) {
            String appIds = app.getAppIds();
            if (StringUtils.isNotEmpty(appIds)) {
                appIdSet.addAll(Arrays.asList(appIds.split(",")));
            }
        }
        return String.join(",", appIdSet);
    }
}
