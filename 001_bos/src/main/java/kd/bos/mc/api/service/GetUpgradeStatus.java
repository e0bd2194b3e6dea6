/*
 * Returns the status log of one upgrade task by its id, fetched from the update service and
 * wrapped in a success result with a fixed message once validation passes.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.UpdateService;

/**
 * 获取升级相关状态
 * <p> 参数：
 * <p> 升级任务ID
 *
 */
@McApiAuth(type = 5)
public class GetUpgradeStatus extends McApiService {

    @McApiParam
    public long updateId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        return success("获取升级状态成功", UpdateService.getStatusLog(updateId));
    }

}
