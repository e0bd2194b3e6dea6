/*
 * Returns the failure details of one update run as a list of maps, taken unchanged from the update
 * service, once the base class validation succeeds.
 */
package kd.bos.mc.api.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.UpdateService;

@McApiAuth(type = 5)
public class GetFailedDMList extends McApiService {

    /**
     * Matched against the excutenumber field of the data center update log entity, not against a
     * record id.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_update_log", field = "excutenumber")
    public long updateId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        List<Map<String, Object>> failedDMDetail = UpdateService.getFailedDMDetail(updateId);
        return success("调用接口成功", failedDMDetail);
    }
}
