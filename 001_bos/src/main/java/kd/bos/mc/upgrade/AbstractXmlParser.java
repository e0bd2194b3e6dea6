/*
 * Builds an upgrade plan from a parsed package descriptor. The constructor parses the descriptor
 * into kdpkgs, turns the product filter string into a set, copies the data-center list, reads the
 * environment's current versions, then resolves the patch warehouse URL and path. getPatchInfo,
 * the public entry point, combines subclass hooks (product info, jar analysis, static resources)
 * with the per-data-center DM lists from getDms and getAllDm. When configured, it also unzips each
 * DM archive on the warehouse machine over a shell. The PatchInfo it builds is cached on the
 * instance.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.utils.StringUtil;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Description;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

public abstract class AbstractXmlParser {

    protected DocPathValue docPath;

    /**
     * 该字段已弃用.
     */
    @Deprecated
    protected String appIdsFilter;
    /**
     * 如果不用过滤，则为null；
     */
    protected Set<String> productNumbers;

    protected HashMap<String, String> currentClusterVersions;

    protected HashMap<String, String> currentProductVersions;

    protected Environment environment;

    /**
     * Holds its own copy of the list passed to the constructor. An empty list makes getDms skip
     * every center.
     */
    private List<DataCenter> dataCenters;

    /**
     * Stays null when docPath is null or the descriptor fails to parse. The parse error is only
     * logged.
     */
    protected Kdpkgs kdpkgs;

    protected abstract List<Jar> jarAnalysis();

    protected abstract HashMap<String, Object> getStaticRs();

    protected abstract Map<String, ProductInfo> getProductInfo();

    protected String patchWarehouseUrl;

    protected String patchWarehousePath;

    private static final Logger logger = LoggerBuilder.gotLogger(AbstractXmlParser.class);

    /**
     * Set on the first successful getPatchInfo call and returned as-is on every later call.
     */
    private PatchInfo patchInfo;

    public List<String> customDmNames;

    public AbstractXmlParser(DocPathValue docPath, String products, List<DataCenter> dataCenters,
                             Environment env, List<String> customDmNames) {
        this.docPath = docPath;
        // A null docPath skips parsing without failing construction.
        if (Objects.nonNull(this.docPath)) {
            try {
                this.kdpkgs = JaxbUtils.xml2Bean(this.docPath.getDoc(), Kdpkgs.class);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        // Null means no filtering. Otherwise split on '|' or ',' with empty pieces dropped, so
        // "a|b,,c" gives {a, b, c} and repeated numbers collapse into one entry.
        if (StringUtils.isEmpty(products)) {
            this.productNumbers = null;
        } else {
            this.productNumbers = new HashSet<>();
            String[] tmp = products.split("[|,]");
            for (String num : tmp) {
                if (!StringUtils.isEmpty(num)) {
                    this.productNumbers.add(num);
                }
            }
        }
        this.dataCenters = new ArrayList<>();
        if (Objects.nonNull(dataCenters)) {
            this.dataCenters = new ArrayList<>(dataCenters);
        }
        this.environment = env;
        // env is dereferenced here, so it must not be null.
        this.currentClusterVersions = env.getClusterVersions();
        this.currentProductVersions = env.getProductVersions();

        this.customDmNames = customDmNames;

        // Must run after the fields above are set. It fills patchWarehouseUrl and
        // patchWarehousePath, which getAllDm reads.
        initialize();
    }

    /**
     * 根据环境信息，获取仓库地址和路径的分隔符.
     */
    private void initialize() {
        initPatchWareHouse();
    }

    /**
     * 初始化补丁仓库的地址和路径，windows路径使用反斜杠.
     */
    private void initPatchWareHouse() {
        this.patchWarehouseUrl = ConfigUtils.getHttpRootPath() + "/";
        this.patchWarehousePath = ConfigUtils.getPatchWareHousePath() + "/";
        /*
          如果获取到的仓库http地址是window格式（D:\), 则需要修改斜杠方向
         */
        if (Tools.isWindowsLoaclPath(patchWarehouseUrl)){
            patchWarehouseUrl = ConfigUtils.getHttpRootPath() + "\\";
            patchWarehousePath = ConfigUtils.getPatchWareHousePath() + "\\";
        }

    }

    public Set<String> getProductNumbers() {
        return productNumbers;
    }

    /**
     * Returns keys dc_dms (center id as a string mapped to its DM count), dm_count (the total) and
     * dms (one map per center, holding the DataCenter and its DMs ordered into segments by the
     * environment's comparator). For example, centers with 3 and 0 matching DMs give dm_count 3
     * and a single dc_dms entry.
     */
    private Map<String, Object> getDms(long envId) {
        Map<String, Object> res = new HashMap<>(6);
        int allDMCount = 0;
        Map<String, Integer> dcDMs = new HashMap<>(dataCenters.size());
        List<Map<String, Object>> dms = new ArrayList<>(10);
        DMComparator comparator = DMComparatorFactory.comparator(envId);

        // Built once from the descriptor and reused for every data center.
        List<DM> totalDM = getAllDm();

        for (DataCenter dataCenter : dataCenters) {
            // DM.copy is called on the full list for each center before it is filtered by that
            // center's versions.
            List<DM> allDM = DM.copy(totalDM);
            List<DM> dcDM = DMFilter.byDCVersion(allDM, dataCenter.getVersions());
            // Centers with no matching DMs are left out of all three result entries.
            if (CollectionUtils.isEmpty(dcDM)){
                continue;
            }
            int dcDMCount = dcDM.size();
            List<List<DM>> allSegDm = comparator.oderDcDms(dcDM);
            Map<String, Object> tmp = new HashMap<>();
            tmp.put("datacenter", dataCenter);
            tmp.put("dms", allSegDm);
            dms.add(tmp);
            dcDMs.put(String.valueOf(dataCenter.getCenterId()), dcDMCount);
            allDMCount += dcDMCount;
        }
        res.put("dc_dms", dcDMs);
        res.put("dm_count", allDMCount);
        res.put("dms", dms);
        // When no center has any DM, an empty map is returned instead of the zero-valued entries.
        // getPatchInfo tests for this with isEmpty.
        if (allDMCount == 0) {
            return new HashMap<>();
        }
        return res;
    }


    private List<DM> getAllDm() {
        String patchWarehouseUrl = this.patchWarehouseUrl;
        String patchWarehousePath = this.patchWarehousePath ;
        String separator = "/";
        // Backslash is used if either the URL or the path looks like a Windows local path.
        // Windows.getTruePath is applied to the URL only.
        if (Tools.isWindowsLoaclPath(patchWarehouseUrl) || Tools.isWindowsLoaclPath(patchWarehousePath)) {
            patchWarehouseUrl = Windows.getTruePath(patchWarehouseUrl);
            separator = "\\";
        }
        List<DM> res = new LinkedList<>();
        String isv = getIsv();
        String releaseTime = getReleaseTime();
        String disPlayName = getDisplayName();

        List<String> customDms = customDmNames;
        // A null or empty customDmNames list accepts every DM package. Otherwise only packages
        // whose name is in the list are kept.
        boolean custom = (Objects.nonNull(customDms) && !customDms.isEmpty());


        for (Product product : this.kdpkgs.getProducts()) {
            String productNum = product.getName();
            String productName = product.getNameCN();
            String productVer = product.getVersion();
            boolean productForce = product.isForce();
            String language = PatchXmlUtil.getLanguage(product);
            Set<App> apps = product.getApp();
            if (apps == null || apps.isEmpty()) {
                continue;
            }
            for (App app : product.getApp()) {
                String appVersion = app.getVersion();
                String appIds = app.getAppIds();
                String appName = app.getName();
                String appForce = app.getForce();
                // The resource attribute is a comma-separated list of ids. Each id is resolved to
                // a package of type "dm", and ids with no such package are skipped.
                String[] resourceIds = app.getResource().split(",");
                for (String resourceId : resourceIds) {
                    Kdpkg kdpkg = PatchXmlUtil.getKdpkg(this.kdpkgs.getKdpkg(), resourceId, "dm");
                    if (Objects.isNull(kdpkg)) {
                        continue;
                    }
                    String kdpkgName = kdpkg.getName();
                    if (!custom || customDms.contains(kdpkgName)) {
                        String secret = PatchXmlUtil.getSecret(kdpkg);
                        String sourcePath = PatchXmlUtil.getSourcePath(kdpkg);
                        // Both locations are joined from the same parts: warehouse root,
                        // descriptor path, package source path and package name.
                        String dmUrl = CommonUtils.joinSeparator(separator, patchWarehouseUrl, docPath.getPath(), sourcePath, kdpkgName);
                        String dmPath = CommonUtils.joinSeparator(separator, patchWarehousePath, docPath.getPath(), sourcePath, kdpkgName);
                        DM dm = DM.create().isv(isv).releaseTime(releaseTime).displayName(disPlayName)
                                .productNumber(productNum).productName(productName)
                                .productVersion(productVer)
                                .ver(appVersion).appIds(appIds).appName(appName)
                                .isForce(productForce && Boolean.parseBoolean(appForce))
                                .secret(secret)
                                .dmUrl(dmUrl)
                                .dmPath(dmPath)
                                .name(kdpkgName)
                                .language(language)
                                .build();
                        res.add(dm);
                    }
                }
            }
        }
        return res;
    }


    /**
     * 更新描述.
     */
    protected String getPatchDescription() {
        return null;
    }

    protected String getDescContent() {
        Description description = this.kdpkgs.getDescription();
        return description != null ? StringUtil.replaceBlank(description.getContent()) : StringUtils.getEmpty();
    }

    /**
     * 更新ISV.
     */
    protected String getIsv() {
        return this.kdpkgs.getIsv();
    }

    /**
     * 从desc节点上获取time的属性
     */
    protected String getDescReleaseTime() {
        return this.kdpkgs.getDescription().getTime();
    }

    /**
     * 获取发布时间.
     */
    protected String getReleaseTime() {
        return PatchXmlUtil.getReleaseTime(this.kdpkgs);
    }

    /**
     * 获取更新包名称.
     */
    protected String getDisplayName() {
        return PatchXmlUtil.getDisplayName(this.kdpkgs);
    }

    /**
     * 是否标准补丁包.
     */
    protected boolean isStandard() {
        return true;
    }

    /**
     * 解析内容生成PatchInfo.
     */
    public PatchInfo getPatchInfo(Long envId, Map<String, String> executeUnitMap) {
        // Cached result: envId and executeUnitMap are ignored once a PatchInfo exists.
        if (Objects.nonNull(patchInfo)) {
            return patchInfo;
        }
        Map<String, ProductInfo> productInfo = getProductInfo();
        // executeUnitMap must not be null. Jar analysis and static-resource collection run only
        // when their execute units say so.
        boolean advanceApp = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.appstore"));
        boolean advanceStaticRs = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.staticresource"));
        // Error 625 is raised before any DM work when the subclass reports no products.
        if (productInfo == null || productInfo.size() == 0) {
            ErrorCode error = new ErrorCode(String.valueOf(625), "未检测到有需要升级的产品信息。");
            throw new KDException(error);
        }
        String ver = this.kdpkgs.getVer();
        // A missing version, or the literal text "null", falls back to "2.0" when there are no
        // products. Otherwise it takes the first product version after sorting with
        // Tools.compareVersion.
        if (StringUtils.isEmpty(ver) || "null".equals(ver)) {
            Set<Product> products = this.kdpkgs.getProducts();
            if (products.isEmpty()) {
                ver = "2.0";
            } else {
                List<String> collect = products.stream().
                        map(Product::getVersion).
                        sorted(Tools::compareVersion).
                        collect(Collectors.toList());
                ver = collect.get(0);
            }
        }
        Map<String, Object> dms = this.getDms(envId);
        List<Jar> jars = null;
        if (advanceApp) {
            jars = this.jarAnalysis();
        }
        Map<String, Object> staticRs = null;
        if (advanceStaticRs) {
            staticRs = this.getStaticRs();
        }

        // Unzipping happens only when enabled, when the environment does not deploy through an
        // nginx server, and when the deployment is not lightweight.
        if(UpgradeUtil.isUnzip() && !UploadUtils.isDeployNginxServer(envId) && !CommonUtils.isLightWeightDeploy()) {
            //解压dm压缩包
            Machine warehouseMachine = ConfigUtils.getPatchWarehouseMachine();
            if (!dms.isEmpty() && dms.get("dms") != null) {
                List<Map<String, Object>> allDcDMInfo = (List<Map<String, Object>>) dms.get("dms");
                Set<String> paths = PatchXmlUtil.parseDmAbsolutePath(allDcDMInfo);
                for (String path : paths) {//拿到所有DM文件的path
                    // The target directory is the archive path minus its last extension. For
                    // example, /w/p/a.zip unzips into /w/p/a, which is removed and recreated first
                    // so no old files remain.
                    String dir = path.substring(0, path.lastIndexOf('.'));
                    String quotedDir = shellQuote(dir);
                    String cmd = String.format("rm -fr %s && mkdir -p %s && unzip -q -o %s -d %s",
                            quotedDir, quotedDir, shellQuote(path), quotedDir);
                    SCPUtils.ShellResult shellResult = SCPUtils.execShell(warehouseMachine, cmd);
                    // Only exit status 0 or 1 is accepted. Any other status, or no result at all,
                    // aborts with error 625.
                    if (shellResult == null || (!(shellResult.getExist_status() == 0 || shellResult.getExist_status() == 1))) {
                        ErrorCode error = new ErrorCode(String.valueOf(625), "解压dm包失败");
                        throw new KDException(error);
                    }
                }
            }
        }

        // The flag for a product upgrade comes from isNeedUpgrade over the same product map.
        this.patchInfo = new PatchInfo(jars, dms, staticRs, productInfo, this.getPatchDescription(),
                this.getIsv(), this.isStandard(), this.isNeedUpgrade(productInfo), environment, dataCenters, ver);
        this.patchInfo.setXmlPath(docPath.getPath());
        return this.patchInfo;
    }

    /**
     * 将参数包在单引号中，避免被shell解释.
     */
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted string, adds an escaped quote and reopens it. For
        // example, ab'c becomes 'ab'\''c'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 是否需要做产品升级. TRUE：需要；FALSE:不需要；
     */
    protected boolean isNeedUpgrade(Map<String, ProductInfo> products) {
        // Returns true as soon as any product reports it needs an upgrade. An empty or null map
        // gives false.
        if (products == null || products.size() == 0) {
            return false;
        }
        for (ProductInfo info : products.values()) {
            if (info.isNeedUpgrade()) {
                return true;
            }
        }
        return false;
    }

}
