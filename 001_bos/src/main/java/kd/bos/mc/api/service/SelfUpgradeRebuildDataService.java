/*
 * Triggers an upgrade of the management console itself through the shared flow controller. It
 * returns, as JSON, a map from each process code of the started run to its log page address. After
 * the base checks pass, the upgrade parameter is built for the fixed self environment id and the
 * "mc-self-upgrade" path, marked as coming from the API and typed as a self upgrade. Both failure
 * and success are written to the operation log under the self configuration entity.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.Constants;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

@McApiAuth(type = 5)
public class SelfUpgradeRebuildDataService extends McApiService {

    /**
     * 触发自升级，升级路径为mc-self-upgrade
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        Long envId = Constants.MC_SELF_ENV_ID;
        String path = "mc-self-upgrade";
        JSONObject updateResp;
        try {
            UpgradeParam upgradeParam = new UpgradeParam(envId, null, path, null);
            upgradeParam.setFromApi(true);
            upgradeParam.setUpgradeType(UpgradeType.MC_SELF.getCode());
            // Any exception while building or starting the run is reported with its full stack
            // trace, both in the log and in the error result, so no parsing below happens on
            // failure.
            updateResp = FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
        } catch (Exception e) {
            String error = ExceptionUtils.getExceptionStackTraceMessage(e);
            Tools.addLog("mc_selfconf_entity", "调用自升级接口", String.format("触发自升级失败，原因：%s", error));
            return error("触发自升级失败：" + error);
        }
        long updateId = UpgradeUtil.parseUpdateId(updateResp);
        List<String> processCodes = UpgradeUtil.parseProcessCode(updateResp);
        String mcDomainContextUrl = CommonUtils.getMCDomainContextUrl();
        Map<String, String> urlMap = new HashMap<>(processCodes.size());
        for (String processCode : processCodes) {
            // With context URL B, run id 7 and code P this gives
            // "BmcLogTable.html?updateId=7&processCode=P&envId=0"; envId is written as the literal
            // 0.
            urlMap.put(processCode, String.format("%smcLogTable.html?updateId=%s&processCode=%s&envId=0", mcDomainContextUrl, updateId, processCode));
        }
        Tools.addLog("mc_selfconf_entity", "调用自升级接口", String.format("触发自升级成功，升级ID为%s", updateId));
        return success("触发自升级成功", JSON.toJSONString(urlMap));
    }
}
