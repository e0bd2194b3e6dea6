/*
 * Forwards a broadcast request to the cluster's microservice. The message fields are read directly
 * from params rather than from bound fields, packed into a JSON body and posted for the given
 * accountIds. The map returned by the microservice becomes the response data, and any exception
 * during the call becomes an error with its message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class MessageBroadcastServiceV2 extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;

    @McApiParam
    public String accountIds;
    private static final Logger LOGGER = LoggerBuilder.gotLogger(MessageBroadcastServiceV2.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // 获取参数
        String title = (String)params.get("title");
        // Absent parameters stay null and are still sent as keys in the body.
        String content = (String)params.get("content");
        String toAll = (String)params.get("toAll");
        // Unchecked casts run outside the try block, so a parameter of another type throws instead
        // of returning an error.
        List<String> userTypeIds = (List<String>)params.get("userTypeIds");
        String showType = (String)params.get("showType");
        String validTime = (String)params.get("validTime");
        List<String> phoneNumbs = (List<String>)params.get("phoneNumbs");

        // 构建请求体
        Map<String, Object> body = new HashMap<>();
        body.put("title", title);
        body.put("content", content);
        body.put("toAll", toAll);
        body.put("userTypeIds", userTypeIds);
        body.put("showType", showType);
        body.put("validTime", validTime);
        // The request field phoneNumbs is sent under the key "phones".
        body.put("phones", phoneNumbs);
        String bodyJson = JSON.toJSONString(body);

        // 调用微服务接口广播消息
        Long clusterId = EnvironmentService.getEnvironmentId(clusterNum);
        // The cluster number is resolved to an id, and then to the microservice address the
        // request is sent to.
        String mserviceUrl = UpgradeUtil.getMserviceUrl(clusterId);
        try {
            Map<String, Object> data = MserviceApiUtil.messageBroadcastV2(mserviceUrl, accountIds, bodyJson);
            return success("调用接口成功", data);
        }catch (Exception e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("调用接口失败："+e.getMessage());
        }
    }
}
