/*
 * Returns the environment update log entries for an updateId, filtered by processCode when one is
 * given, as read through FlowControl's shared instance.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.FlowControl;

/**
 * 查询环境更新日志服务
 */
@McApiAuth(type = 5)
public class EnvUpdateLogService extends McApiService {
    @McApiParam
    public long updateId;

    @McApiParam(notNull = false)
    public String processCode;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }
        JSONArray checkResult = FlowControl.getFlowControl().getEnvUpdateLogs(processCode,updateId);
        // A null result and an empty array are both reported as an error naming the updateId.
        if (null == checkResult  || 0 == checkResult.size()) {
            return error("updateId="+updateId+"记录不存在！");
        }
        return success(checkResult);
    }

}
