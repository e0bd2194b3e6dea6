/*
 * Reports whether an environment, found by its number, is the current green side and whether a
 * blue-green deployment is under way, returning both flags as the strings true or false.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;

/**
 * 获取当前环境是否正在 BG 发布和 当前是否绿环境
 */
@McApiAuth(type = 5)
public class GetGrayEnvironmentInfo extends McApiService {
    
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity",field = "number")
    public String clusterNumber;
    
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // An unknown number gives a null id, which is replaced by 0 so that both checks below
        // still run and report whatever they give for id 0.
        Long clusterId = EnvironmentService.getEnvironmentId(clusterNumber);
        if (Objects.isNull(clusterId)) {
            clusterId = 0L;
        }
        Map<String, String> res = new HashMap<>();
        res.put("isCurrentGreen", Boolean.toString(BGUtils.isCurrentGreen(clusterId)));
        res.put("isBGDeploy", Boolean.toString(BGUtils.isBGDeploy(clusterId)));
        return this.success("调用接口成功", res);
    }
}
