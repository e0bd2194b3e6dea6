/*
 * Lists gray users per data center for an environment found by its number. Only when that
 * environment is the current green one does it find the matching blue environment, take that
 * environment's enabled data center ids and collect the gray users of each. Otherwise the result
 * is an empty set.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.GrayUserInfoService;
import kd.bos.mc.upgrade.BGUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 获取 灰度部署环境的灰度用户
 */
@McApiAuth(type = 5)
public class GetGrayUserInfo extends McApiService {
    
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;
    
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Each element holds one accountId and its users; the set stays empty unless the green
        // branch adds entries.
        Set<Map<String, Object>> res = new HashSet<>();
        Long environmentId = EnvironmentService.getEnvironmentId(clusterNumber);
        // An unknown environment number falls back to id 0 rather than failing.
        if (Objects.isNull(environmentId)) {
            environmentId = 0L;
        }
        boolean currentGreen = BGUtils.isCurrentGreen(environmentId);
        if (currentGreen) {
            // 获取蓝环境ID
            Set<String> enableDcIds = EnvironmentService.getEnableDcIds(BGUtils.getBlueClusterId(environmentId, true));
            for (String enableDcId : enableDcIds) {
                Set<String> grayUserInfo = GrayUserInfoService.getGrayUserInfo(enableDcId);
                Map<String, Object> accountUsersMap = new HashMap<>();
                // Data centers whose gray user set is null or empty are left out of the result
                // entirely.
                if (CollectionUtils.isNotEmpty(grayUserInfo)) {
                    accountUsersMap.put("accountId", enableDcId);
                    accountUsersMap.put("users", grayUserInfo);
                    res.add(accountUsersMap);
                }
            }
        }
        return this.success(res);
    }
    
}
