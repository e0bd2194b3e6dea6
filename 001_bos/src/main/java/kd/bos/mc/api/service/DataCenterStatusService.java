/*
 * Returns the data center status for one upgrade, found by updateId and optionally narrowed by
 * processCode; only a null result counts as an error, so an empty array is still returned as
 * success.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.UpdateService;

@McApiAuth(type = 5)
public class DataCenterStatusService extends McApiService {

    @McApiParam
    public long updateId;

    @McApiParam(notNull = false)
    public String processCode;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        JSONArray data = UpdateService.getDataCenterStatus(updateId,processCode);
        if (Objects.isNull(data)){
            return error("未发现升级状态信息");
        }
        return success(data);
    }
}
