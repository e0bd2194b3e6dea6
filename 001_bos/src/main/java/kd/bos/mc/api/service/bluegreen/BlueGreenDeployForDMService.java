/*
 * Submits a DM package upgrade for the cluster named by the request. The upgrade is either
 * metadata (META) for blue-green deployment or pre-installed business data (PRE_INS_DATA).
 * doCustomService validates the parameters and parses the type, then checks the blue-green state
 * and, when blue-green is enabled, retargets the environment id to the green cluster. parseDMList
 * then builds package URLs from the data JSON, and deploy wraps everything in an UpgradeParam that
 * it hands to the flow control. The execute-unit map is one static immutable map, built once and
 * shared by every request.
 */
package kd.bos.mc.api.service.bluegreen;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.DMComposer;
import kd.bos.mc.api.service.UpgradeForDmService;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 蓝绿构建升级接口
 *
 */
public class BlueGreenDeployForDMService extends McApiService implements DMComposer {

    private final static Logger logger = LoggerBuilder.gotLogger(UpgradeForDmService.class);

    /**
     * Built once in the static initializer below and returned by genExecuteUnitMap for every
     * request; it holds only the data-center upgrade flag.
     */
    private final static Map<String, Object> EXECUTE_MAP;

    /**
     * Cluster number; McApiOrm ties it to the number field of the environment entity, and
     * doCustomService resolves it to an id.
     */
    @McApiParam(name = "number")
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;

    /**
     * Bound from request key "data"; parseDMList reads pathUrl, fileName, dmList and upgradeScope
     * from it.
     */
    @McApiParam(name = "data")
    public JSONObject dataJson;

    @McApiParam
    public String version;

    /**
     * Read only by parseType, which accepts META or PRE_INS_DATA in any letter case and throws
     * otherwise.
     */
    @McApiParam
    public String type;

    public ApiResult doCustomService(Map<String, Object> params) {
        // 接口入参判断
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // 数据有效性判断
        long envId = EnvironmentService.getEnvironmentId(this.envNum);
        try {
            // 1. 蓝绿升级类型判断
            UpgradeModel upgradeModel = parseType();
            boolean bgDeploy = BGUtils.isBGDeploy(envId);
            if (bgDeploy) {
                // 蓝绿升级中不允许执行
                if (BGUtils.isBGUpdating(BGUtils.isExistGreenCluster(envId))) {
                    return error("\u5f53\u524d\u96c6\u7fa4\u6b63\u5728\u8fdb\u884c\u84dd\u7eff\u5347\u7ea7\u4e2d\uff0c\u8bf7\u53cc\u51fb\u96c6\u7fa4\u67e5\u770b\u5347\u7ea7\u8fdb\u5ea6\u3002");
                }

                // 蓝绿配置项判断
                String msg = BGUtils.checkDcBSettings(envId);
                if (StringUtils.isNotBlank(msg)) {
                    return error(msg);
                }

                // A result of 0 means no green cluster is configured; any other value becomes the
                // upgrade target.
                long greenId = BGUtils.isExistGreenCluster(envId);
                if (0 == greenId) {
                    return error("\u8be5\u96c6\u7fa4\u672a\u914d\u7f6e\u7eff\u96c6\u7fa4\u3002");
                }
                envId = greenId;
            }

            // 业务数据升级判断
            if (bgDeploy && upgradeModel != UpgradeModel.META) {
                return error("\u8bf7\u8fdb\u884c\u84dd\u7eff\u5207\u6362\u540e\u518d\u8fdb\u884c\u4e1a\u52a1\u6570\u636e\u5347\u7ea7\u3002");
            }

            // 蓝绿配置&元数据升级判断
            if (!bgDeploy && upgradeModel == UpgradeModel.META) {
                return error("\u5f53\u524d\u96c6\u7fa4\u672a\u5f00\u542f\u84dd\u7eff\u5347\u7ea7\uff0c\u4e0d\u80fd\u6267\u884c\u84dd\u7eff\u5347\u7ea7\u3002");
            }

            // 2. 升级包列表解析
            List<String> dmList = parseDMList();
            // 3. 提交升级
            return deploy(envId, dmList, upgradeModel);
        } catch (Throwable throwable) {
            logger.error("blue-green deployment error.", throwable);
            return error(throwable.getMessage());
        }
    }

    /**
     * pathUrl must be non-empty and start with "http", and fileName or dmList must be present.
     * When both are given, dmList wins; otherwise fileName and upgradeScope go to the other
     * DMComposer overload. Composition errors are logged and rethrown with the message and stack
     * trace text.
     */
    private List<String> parseDMList() {
        String pathUrl = dataJson.getString("pathUrl");
        String fileName = dataJson.getString("fileName");
        String dmList = dataJson.getString("dmList");
        String upgradeScope = dataJson.getString("upgradeScope");
        if (StringUtil.isEmpty(pathUrl)) {
            throw new IllegalArgumentException("\u5fc5\u987b\u4f20\u5165\u6587\u4ef6\u76ee\u5f55\u5730\u5740(pathUrl)");
        }
        if (!pathUrl.startsWith("http")) {
            throw new IllegalArgumentException("\u53ea\u652f\u6301\u4f20\u5165Http\u5730\u5740(pathUrl)");
        }
        if (StringUtil.isEmpty(fileName) && StringUtil.isEmpty(dmList)) {
            throw new IllegalArgumentException("\u53c2\u6570(fileName)\u548c\u53c2\u6570(dmList)\u4e0d\u80fd\u90fd\u4e3a\u7a7a");
        }
        try {
            List<String> urls;
            if (StringUtil.isEmpty(dmList)) {
                urls = dmUrlsCompose(pathUrl, fileName, upgradeScope);
            } else {
                urls = dmUrlsCompose(pathUrl, dmList);
            }
            return urls;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException("\u8bfb\u53d6DM\u5305\u5217\u8868\u6587\u4ef6\u5931\u8d25:" + e.getMessage() + "[" + ExceptionUtils.getExceptionStackTraceMessage(e) + "]");
        }
    }

    /**
     * Builds patch info and an upgrade param marked as coming from the API, maps META to the
     * BLUE_GREEN type and PRE_INS_DATA to BUSINESS_DATA, then starts the default upgrade. The
     * UpdateException for a cluster with no enabled data center is thrown outside this method's
     * try, so doCustomService's catch handles it.
     */
    private ApiResult deploy(long envId, List<String> urls, UpgradeModel upgradeModel) {
        Map<String, Object> executeUnitMap = genExecuteUnitMap();
        logger.info(String.format("\u5347\u7ea7\u63a5\u53e3\u6240\u6709\u5165\u53c2\uff1aenvId -> {%s}, urls -> {%s}", envId, urls));
        Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);
        if (enableDcIds == null || enableDcIds.isEmpty()) {
            throw new UpdateException(String.format("\u96c6\u7fa4%s\u65e0\u542f\u7528\u6570\u636e\u4e2d\u5fc3", envNum));
        } else {
            // Comma-joined in the set's iteration order, e.g. {"a","b"} gives "a,b".
            String dataCenterId = String.join(",", enableDcIds);
            // DM升级包配置
            PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, urls, version, dataCenterId, "cosmic_dm_upgrade");
            UpgradeParam upgradeParam = new UpgradeParam(envId, dataCenterId, null, null, executeUnitMap);
            upgradeParam.setPatchInfo(patchInfo);
            upgradeParam.setFromApi(true);
            if (upgradeModel == UpgradeModel.META) {
                upgradeParam.setUpgradeType(UpgradeType.BLUE_GREEN.getCode());
            } else if (upgradeModel == UpgradeModel.PRE_INS_DATA) {
                upgradeParam.setUpgradeType(UpgradeType.BUSINESS_DATA.getCode());
            }
            upgradeParam.setUpgradeModel(upgradeModel);
            // 发起升级
            try {
                // The operation log entry is written before the upgrade starts, so it is recorded
                // even if the upgrade call then fails.
                Tools.addLog("mc_update_choice", "\u5347\u7ea7", "\u8c03\u7528\u84dd\u7eff\u5347\u7ea7\u63a5\u53e3BlueGreenDeployForDMService");
                // Flow-control failures are caught below and returned as an error containing the
                // full stack trace text instead of propagating.
                return success(FlowControl.getFlowControl().defaultUpgrade(upgradeParam));
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return error("\u5347\u7ea7\u9519\u8bef:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    private UpgradeModel parseType() {
        if (UpgradeModel.META.name().equalsIgnoreCase(type)) {
            return UpgradeModel.META;
        } else if (UpgradeModel.PRE_INS_DATA.name().equalsIgnoreCase(type)) {
            return UpgradeModel.PRE_INS_DATA;
        } else {
            throw new IllegalArgumentException("\u5165\u53c2type\u4ec5\u652f\u6301\u8f93\u5165META\u6216PRE_INS_DATA");
        }
    }

    @Override
    public Map<String, Object> genExecuteUnitMap() {
        return EXECUTE_MAP;
    }

    static {
        // Runs once at class load; "mc.upgrade.datacenter" is set to true.
        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<>();
        builder.put("mc.upgrade.datacenter", true);
        EXECUTE_MAP = builder.build();
    }
}
