/*
 * Starts an upgrade of one environment from request parameters: an optional data center, an
 * optional patch path and a restart flag. The environment number is resolved to an id, with 0 when
 * it is not found. The caller's execute-unit map is copied into an UpgradeParam marked as an API
 * call. The param is then passed to the default upgrade flow. Any exception in that flow becomes
 * an error result carrying the stack trace.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * @Description 升级接口服务
 */
@McApiAuth(type = 5)
public class UpgradeService extends McApiService {
    @McApiParam(name = "number")
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNum;

    @McApiParam(name = "DCID", notNull = false)
    public String dataCenterId;

    /**
     * Filled from the "patchName" request parameter. It is passed to UpgradeParam as the patch
     * path and may be null.
     */
    @McApiParam(name = "patchName", notNull = false)
    public String path;

    @McApiParam(notNull = false)
    public boolean isRestartEnv = false;

    @McApiParam(notNull = false)
    public boolean bigTablePack = false;

    private final static Logger LOGGER = LoggerBuilder.gotLogger(UpgradeService.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        Long envId = EnvironmentService.getEnvironmentId(envNum);
        if (Objects.isNull(envId)) {
            envId = 0L;
        }

        // Taken unchecked from the raw parameters rather than through @McApiParam. If the caller
        // omits it, null is passed on.
        @SuppressWarnings("unchecked")
        Map<String, Object> executeUnitMap = (Map<String, Object>) params.get("executeUnitMap");

        UpgradeParam param = new UpgradeParam(envId, dataCenterId, path, null, executeUnitMap);
        param.setBigTablePack(bigTablePack);
        // 标记为接口调用
        param.setFromApi(true);
        param.setRestartEnv(isRestartEnv);

        try {
            Tools.addLog(
                    "mc_update_choice",
                    "升级",
                    "调用接口升级"
            );
            // The upgrade log entry is written before the flow runs, so it exists even when the
            // upgrade throws.
            return success(FlowControl.getFlowControl().defaultUpgrade(param));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("升级错误:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
