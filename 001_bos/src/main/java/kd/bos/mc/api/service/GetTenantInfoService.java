/*
 * Returns the tenant list for an environment by passing the given value to the login utility's
 * lookup by environment number, and returns its result as is.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.WelkinLoginUtil;

@McApiAuth(type = 5)
public class GetTenantInfoService extends McApiService {
    
    /**
     * Despite the name, the value is matched against the environment number field.
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterName;
    
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        return success(WelkinLoginUtil.getTenantListByEnvrionmentNumber(clusterName));
    }
    
}
