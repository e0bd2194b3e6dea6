/*
 * Starts an upgrade from a list of DM package URLs. The list is composed from a base HTTP
 * directory and either an explicit dmList or a list file (fileName plus upgradeScope).
 * doCustomService checks the request and builds the URL list through the DMComposer methods. It
 * then resolves the environment id and wraps the URLs in a PatchInfo tagged "cosmic_dm_upgrade".
 * Finally it hands an UpgradeParam, built with the execute-unit map from genExecuteUnitMap, to the
 * default upgrade flow.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * @Description 兼容接口：按DM包列表升级
 */
@McApiAuth(type = 5)
public class UpgradeForDmService extends McApiService implements DMComposer {
    /**
     * Environment number from the "number" request parameter. It is turned into an environment id
     * in doCustomService.
     */
    @McApiParam(name = "number")
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;

    @McApiParam(name = "data")
    public JSONObject dataJson;

    /**
     * Chooses which execute units genExecuteUnitMap enables.
     */
    @McApiParam(name = "rebuildOnly", notNull = false)
    public boolean isRebuildOnly = false;

    @McApiParam(notNull = false)
    public boolean bigTablePack = false;

    /**
     * 并行升级标识
     */
    @McApiParam(notNull = false)
    public boolean isParallelUpgrade = false;

    @McApiParam
    public String version;

    @McApiParam(name = "dcIds", notNull = false)
    public String dataCenterId;

    private final static Logger LOGGER = LoggerBuilder.gotLogger(UpgradeForDmService.class);


    /**
     * The checks run in a fixed order: base validation, pathUrl, then fileName/dmList. The first
     * failure returns an error before any list is read or any upgrade starts.
     */
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // 数据参数解析
        String pathUrl = dataJson.getString("pathUrl");
        String fileName = dataJson.getString("fileName");
        String dmList  = dataJson.getString("dmList");
        String upgradeScope = dataJson.getString("upgradeScope");

        // 基础校验
        if (StringUtil.isEmpty(pathUrl)) {
            return error("必须传入文件目录地址(pathUrl)");
        }

        if (!pathUrl.startsWith("http")) {
            return error("只支持传入Http地址(pathUrl)");
        }

        if (StringUtil.isEmpty(fileName) && StringUtil.isEmpty(dmList)) {
            return error("参数(fileName)和参数(dmList)不能都为空");
        }

        List<String> urls;
        try {
            // A non-empty dmList wins. fileName and upgradeScope are then ignored, and they are
            // only read when dmList is empty.
            if (StringUtil.isEmpty(dmList)) {
                urls = dmUrlsCompose(pathUrl, fileName, upgradeScope);
            } else {
                urls = dmUrlsCompose(pathUrl, dmList);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("读取DM包列表文件失败:" + e.getMessage() + "[" + ExceptionUtils.getExceptionStackTraceMessage(e) + "]");
        }

        Long envId = EnvironmentService.getEnvironmentId(envNum);
        // An unknown environment number does not stop the call. It is passed on as id 0.
        if (Objects.isNull(envId)) {
            envId = 0L;
        }

        Map<String, Object> executeUnitMap = genExecuteUnitMap();

        LOGGER.info(String.format("升级接口所有入参：envId -> {%s}, urls -> {%s}", envId, urls));
        PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, urls, version, dataCenterId, "cosmic_dm_upgrade", isParallelUpgrade);
        // No patch path is given here, because the packages come from the PatchInfo set on the
        // next line.
        UpgradeParam upgradeParam = new UpgradeParam(envId, dataCenterId, null, null, executeUnitMap);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setFromApi(true);
        upgradeParam.setBigTablePack(bigTablePack);
        try {
            Tools.addLog("mc_update_choice", "升级", "调用兼容接口升级");
            return success(FlowControl.getFlowControl().defaultUpgrade(upgradeParam));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("升级错误:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public Map<String, Object> genExecuteUnitMap() {
        Map<String, Object> res = new HashMap<>();
        // 仅重建
        if (isRebuildOnly) {
            res.put("mc.upgrade.datacenter", Boolean.FALSE);
            res.put("mc.upgrade.metadata", Boolean.TRUE);
        } else {
            res.put("mc.upgrade.datacenter", Boolean.TRUE);
        }
        return res;
    }
}
