/*
 * Passes the environment list from WelkinLoginUtil straight back as a success result once base
 * validation passes.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.WelkinLoginUtil;

/**
 * 获取环境列表详情的api服务
 *
 */
@McApiAuth(type = 5)
public class GetEnvListDetailInfoService extends McApiService {
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)){
            return error(getErrorMessage());
        }
        // The response shape is whatever getEnvironmentList returns; no filtering happens here.
        return success(WelkinLoginUtil.getEnvironmentList());
    }
}
