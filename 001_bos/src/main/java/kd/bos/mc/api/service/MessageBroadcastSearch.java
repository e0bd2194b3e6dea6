/*
 * Queries the status of broadcast messages on one cluster. Each msgInfo item supplies a dcId and
 * msgId, which are looked up through the cluster's microservice URL, and the answers are collected
 * by dcId. A failed lookup stores its stack trace under its dcId and marks the whole call as
 * failed.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class MessageBroadcastSearch extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MessageBroadcastSearch.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        Object argMsgInfo = params.get("msgInfo");
        if (Objects.isNull(argMsgInfo)) {
            return error("msgInfo不能为空");
        }

        if (!(argMsgInfo instanceof List)) {
            return error("msgInfo格式异常");
        }
        // Unchecked cast: only the outer List type is verified, so elements of another shape fail
        // inside the loop.
        List<Map<String, String>> msgInfo = (List<Map<String, String>>) argMsgInfo;

        Long clusterId = EnvironmentService.getEnvironmentId(clusterNum);
        String mserviceUrl = UpgradeUtil.getMserviceUrl(clusterId);
        Map<String, String> res = new HashMap<>();
        boolean hasFailed = false;
        // When two items share a dcId, the later result overwrites the earlier one.
        for(Map<String, String> map : msgInfo) {
            String dcId = map.get("dcId");
            String msgId = map.get("msgId");

            try {
                res.put(dcId, MserviceApiUtil.searchMessage(mserviceUrl, dcId, msgId));
            } catch (Exception e) {
                hasFailed = true;
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                res.put(dcId, ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        // Once any lookup fails, the collected results, including the successful ones, are dropped
        // and only the error text is returned.
        return hasFailed ? error("调用接口异常") : success("调用接口成功", res);
    }
}
