/*
 * Returns all data centers of one tenant through WelkinLoginUtil.getAllDataCenter, after counting
 * the call under the "Others" API statistics bucket.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.WelkinLoginUtil;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 获取某个租户下的数据中心列表
 **/
@McApiAuth(type = 5)
public class GetDataCenterInfoService extends McApiService {

    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantId;

    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Both parameters are optional aliases: tenantId wins when non-empty, otherwise
        // tenantNumber is used, and the call fails only when both are empty. Example: tenantId
        // empty and tenantNumber T01 queries T01.
        String tenant = StringUtils.isEmpty(tenantId) ? tenantNumber : tenantId;
        if (StringUtils.isEmpty(tenant)) {
            return error("租户编码为空");
        }
        MainPageUtils.apiStatistical("Others");
        return success(WelkinLoginUtil.getAllDataCenter(tenant));
    }

}
