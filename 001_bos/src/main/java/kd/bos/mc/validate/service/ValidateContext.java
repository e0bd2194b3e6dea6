/*
 * Gathers, per cluster, the data the validators read: the environment, the AppStore,
 * static-resource and patch-warehouse servers with their paths and URLs, the upgrade steps, the
 * patch server type and the service URL, all loaded by the two-argument constructor. Data-center
 * and patch data are filled in later by the init methods. The setters for dcIds and strDcIds
 * reload derived data, so the call order matters: clusterId before data centers, and data centers
 * before initPatchInfo.
 */
package kd.bos.mc.validate.service;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.enums.ServerType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.version.VersionRecordService;

/**
 * 校验上下文
 * 记录校验所需的所有基础数据
 */
public class ValidateContext implements Serializable {

    private static final long serialVersionUID = -1682163798551226976L;
    /**
     * 服务器类型
     */
    private int serverType;

    /**
     * 补丁类型
     *
     * @see PatchType
     */
    private int patchType;


    /**
     * 环境id
     */
    private long clusterId;

    /**
     * 环境对象
     */
    private Environment environment;

    /**
     * AppStore管理服务器
     */
    private Machine appstoreMachine;
    /**
     * AppStore管理服务器路径
     */
    private String appstorePath;
    /**
     * AppStore URL
     */
    private String appStoreUrl;

    /**
     * 静态资源管理服务器
     */
    private Machine staticRsMachine;
    /**
     * 静态资源管理服务器路径
     */
    private String staticRsPath;

    /**
     * 补丁仓库管理服务器
     */
    private Machine patchMachine;
    /**
     * 补丁路径
     */
    private String patchPath;
    /**
     * 补丁url
     */
    private String patchUrl;

    /**
     * 执行步骤
     */
    private Map<String, String> executeSteps;

    /**
     * 当前版本信息
     */
    Map<Long,Map<String, String>> currencyDcVersions;

    /**
     * 数据中心id
     */
    private List<Long> dcIds;

    /**
     * Reloaded from DataCenterService whenever setStrDcIds runs; read by both initPatchInfo
     * overloads.
     */
    private List<DataCenter> dataCenters;
    /**
     * 数据中心id字符串
     */
    private String strDcIds;

    /**
     * 根目录标志
     */
    private String rootSign;

    /**
     * Built by initPatchInfo from either a whole-patch document or a list of separate patches.
     */
    private PatchInfo patchInfo;

    /**
     * Normalised form of the environment's service URL, see initServiceUrl; an empty string, not
     * null, when none is configured.
     */
    private String serviceUrl;


    /**
     * 是否轻量化部署，
     * true 轻量化
     * false 非轻量化
     */
    private boolean isLightWeightDeploy;


    /**
     * Leaves every field at its default, including a null dcIds and executeSteps; callers must
     * fill it through the setters.
     */
    public ValidateContext() {

    }

    /**
     * Same as the full constructor, with null step overrides passed to UpgradeUtil.getUpgradeConf.
     */
    public ValidateContext(long clusterId) {
        this(clusterId, null);
    }

    /**
     * Loads everything from services at construction time; dcIds starts empty and
     * currencyDcVersions stays null until setDcIds is called.
     */
    public ValidateContext(long clusterId, Map<String, Object> steps) {

        this.clusterId = clusterId;
        this.dcIds = new ArrayList<>(0);

        this.executeSteps = UpgradeUtil.getUpgradeConf(clusterId, steps);

        this.environment = EnvironmentService.getEnvironment(clusterId);

        this.isLightWeightDeploy = CommonUtils.isLightWeightDeploy();
        this.appstoreMachine = environment.getAppstore_machine();
        this.appstorePath = Tools.getPathString(environment.getAppstore_machine_path());
        this.appStoreUrl = CommonUtils.getUrlPathWithSeparator(environment.getAppstore_machine_url());
        this.staticRsMachine = environment.getStatic_rs_machine();
        this.staticRsPath = Tools.getPathString(environment.getStatic_rs_machine_path());
        // Must run before initServerType, which reads the patchPath set here.
        this.initPatchMachineInfo();
        this.initServerType();
        this.initServiceUrl();

    }


    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Machine getAppstoreMachine() {
        return appstoreMachine;
    }

    public void setAppstoreMachine(Machine appstoreMachine) {
        this.appstoreMachine = appstoreMachine;
    }

    public String getAppstorePath() {
        return appstorePath;
    }

    public void setAppstorePath(String appstorePath) {
        this.appstorePath = appstorePath;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public Machine getStaticRsMachine() {
        return staticRsMachine;
    }

    public void setStaticRsMachine(Machine staticRsMachine) {
        this.staticRsMachine = staticRsMachine;
    }

    public String getStaticRsPath() {
        return staticRsPath;
    }

    public void setStaticRsPath(String staticRsPath) {
        this.staticRsPath = staticRsPath;
    }

    public Machine getPatchMachine() {
        return patchMachine;
    }

    public void setPatchMachine(Machine patchMachine) {
        this.patchMachine = patchMachine;
    }

    public String getPatchPath() {
        return patchPath;
    }

    public void setPatchPath(String patchPath) {
        this.patchPath = patchPath;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public void setPatchUrl(String patchUrl) {
        this.patchUrl = patchUrl;
    }

    public Map<String, String> getExecuteSteps() {
        return executeSteps;
    }

    public void setExecuteSteps(Map<String, String> executeSteps) {
        this.executeSteps = executeSteps;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public int getPatchType() {
        return patchType;
    }

    public void setPatchType(int patchType) {
        this.patchType = patchType;
    }

    public List<Long> getDcIds() {
        return dcIds;
    }

    /**
     * Also rebuilds currencyDcVersions from the new list, replacing any earlier map, so the list
     * must not be null.
     */
    public void setDcIds(List<Long> dcIds) {
        this.dcIds = dcIds;
        this.initCurrencyDcVersions();
    }

    public List<DataCenter> getDataCenters() {
        return dataCenters;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public String getStrDcIds() {
        return strDcIds;
    }

    /**
     * Also reloads dataCenters from clusterId and this string, so clusterId must already be set.
     */
    public void setStrDcIds(String strDcIds) {
        this.strDcIds = strDcIds;
        this.initDataCenters();
    }

    public Map<Long, Map<String, String>> getCurrencyDcVersions() {
        return currencyDcVersions;
    }

    public void setCurrencyDcVersions(Map<Long, Map<String, String>> currencyDcVersions) {
        this.currencyDcVersions = currencyDcVersions;
    }

    public String getRootSign() {
        return rootSign;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public boolean isLightWeightDeploy() {
        return isLightWeightDeploy;
    }

    public void setLightWeightDeploy( boolean lightWeightDeploy) {
        isLightWeightDeploy = lightWeightDeploy;
    }


    /**
     * Records the patch type code and root sign, then builds patchInfo: for WHOLE from a patch
     * document, otherwise from the patch type's selected patches. dataCenters, environment and
     * executeSteps are read here, so initDataCenter is expected to run first.
     */
    public void initPatchInfo(PatchType patchType, String path, String products) {
        int code = patchType.getCode();
        setPatchType(code);
        String rootSign = patchType.getRootSign();
        setRootSign(rootSign);
        PatchInfo patchInfo;
        if (code == PatchType.WHOLE.getCode()) {
            // A blank path falls back to the default patch document.
            DocPathValue docPath = StringUtils.isBlank(path)
                    ? PatchXmlUtil.getDefaultPatchDoc()
                    : PatchXmlUtil.loadFileByPath(path);

            // Without a document no patch can be parsed, so the call stops with error code 625
            // instead of building a PatchInfo.
            if (docPath == null) {
                ErrorCode error = new ErrorCode(String.valueOf(625), "解析补丁出错，升级功能不可用。");
                throw new KDException(error);
            }

            patchInfo = UpgradeUtil.getPatchInfo(environment, dataCenters, docPath, products, executeSteps);
        } else {
            patchInfo = UpgradeUtil.createSepPatchInfo(patchType.getSelectPatches(), environment, dataCenters, rootSign, true);
        }
        setPatchInfo(patchInfo);

    }

    /**
     * List form of the overload above: for WHOLE only the first path and the first product string
     * are used, and for other types the products list itself, not the patch type's selected
     * patches, goes to createSepPatchInfo. patchInfo is assigned directly rather than through
     * setPatchInfo.
     */
    public void initPatchInfo(PatchType patchType, List<String> paths, List<String> products) {
        int code = patchType.getCode();
        setPatchType(code);
        String rootSign = patchType.getRootSign();
        setRootSign(rootSign);
        if (code == PatchType.WHOLE.getCode()) {
            DocPathValue docPath = paths == null || paths.isEmpty() || StringUtils.isBlank(paths.get(0))
                    ? PatchXmlUtil.getDefaultPatchDoc()
                    : PatchXmlUtil.loadFileByPath(paths.get(0));

            if (docPath == null) {
                ErrorCode error = new ErrorCode(String.valueOf(625), "解析补丁出错，升级功能不可用。");
                throw new KDException(error);
            }
            // A null or empty list gives an empty product string.
            String productNumbers = products == null || products.isEmpty() ? "" : products.get(0);
            patchInfo = UpgradeUtil.getPatchInfo(environment, dataCenters, docPath, productNumbers, executeSteps);
        } else {
            patchInfo = UpgradeUtil.createSepPatchInfo(products, environment, dataCenters, rootSign, true);
        }
    }

    /**
     * setDcIds runs before setStrDcIds; the two arguments are not checked against each other.
     */
    public void initDataCenter(List<Long> dcIds, String strDcId) {
        setDcIds(dcIds);
        setStrDcIds(strDcId);
    }

    /**
     * Parses a comma-separated id string, e.g. "101,102" loads data centers for that string and
     * sets dcIds to [101, 102] along with their current versions. Long.parseLong throws
     * NumberFormatException on any piece that is not a plain number, such as the empty piece in
     * "101,,102" or one with spaces.
     */
    public void initDataCenter(String strDcIds) {
        setStrDcIds(strDcIds);
        List<Long> dcIds = new ArrayList<>();
        String[] split = strDcIds.split(",");
        if (split.length > 0) {
            Arrays.stream(split).forEach(x -> {
                dcIds.add(Long.parseLong(x));
            });
        }
        setDcIds(dcIds);
    }

    private void initPatchMachineInfo() {
        JSONObject config = SelfConfService.getMcSelfConf("patchwarehousemachine", "patchwarehousepath", "patchwarehouseurl");
        // fastjson's getLongValue gives 0 for an absent key, and 0 is treated as no machine,
        // leaving patchMachine null.
        long machineId = config.getLongValue("patchwarehousemachine");
        if (machineId != 0) {
            this.patchMachine = MachineService.getMachineById(machineId);
        }
        this.patchPath = Tools.getPathString(config.getString("patchwarehousepath"));
        this.patchUrl = CommonUtils.getUrlPathWithSeparator(config.getString("patchwarehouseurl"));
    }

    private void initServerType() {

        //补丁仓库服务器
        boolean isWindows = this.patchPath.startsWith("file://");
        //是否是nginx服务器作为补丁仓库服务器
        boolean isNginxServer = UploadUtils.isDeployNginxServer(this.clusterId);

        if (isWindows) {
            this.serverType = ServerType.WINDOW.getCode();
        } else if (isNginxServer) {
            this.serverType = ServerType.NGINX.getCode();
        } else {
            this.serverType = ServerType.LINUX.getCode();
        }
    }

    private void initCurrencyDcVersions() {

        // A fresh map on each call, with one entry per data-center id holding the versions
        // VersionRecordService reports for it; a repeated id overwrites its own entry.
        this.currencyDcVersions = new HashMap<>(0);
        this.dcIds.forEach(dcId -> {
            Map<String, String> currVersions =
                    VersionRecordService.getMapCurrVersions(dcId);
            this.currencyDcVersions.put(dcId, currVersions);
        });
    }

    private void initDataCenters() {
        List<DataCenter> dataCenters = DataCenterService.getDataCenters(this.clusterId, this.strDcIds, true);
        setDataCenters(dataCenters);
    }

    private void initServiceUrl() {

        String service_url = this.environment.getService_url();
        if(StringUtils.isBlank(service_url)){
            this.serviceUrl = "";
        } else if(service_url.startsWith("http")){
            this.serviceUrl = CommonUtils.getUrlPathWithSeparator(service_url);
        } else {
            this.serviceUrl = "http://" + service_url + "/ierp/";
        }

    }


}
