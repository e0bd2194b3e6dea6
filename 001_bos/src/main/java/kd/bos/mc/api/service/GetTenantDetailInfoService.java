/*
 * Returns the detailed tenant list for an environment, passing the cluster name straight to the
 * login utility and returning its result unchanged once validation passes.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.WelkinLoginUtil;

/**
 * 根据环境名称获取租户详细列表
 * <p> 参数：
 * <p>
 * clusterName <br>
 * String 环境名称
 *
 */
@McApiAuth(type = 5)
public class GetTenantDetailInfoService extends McApiService {

    /**
     * Carries only the parameter binding, with no entity mapping annotation.
     */
    @McApiParam
    public String clusterName;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        return success(WelkinLoginUtil.getDetailTenantList(clusterName));
    }

}
