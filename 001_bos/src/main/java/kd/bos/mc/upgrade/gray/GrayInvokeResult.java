/*
 * Collects each data center's raw response from a gray release or cancel call; resolve then parses
 * them and records which data centers failed and why. The synchronized map lets responses be added
 * from several threads. resolve runs after all responses are in, since isSuccess and
 * getErrorMessage only reflect what resolve recorded.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;

import org.slf4j.Logger;

/**
 * 调用各数据中心灰度操作(完成/终止灰度)接口的结果
 */
public class GrayInvokeResult {
    private static final Logger logger = LoggerBuilder.gotLogger(GrayInvokeResult.class);

    protected boolean success = true;

    protected Set<String> failDatacenters = new HashSet<>();

    protected StringBuilder errorBuilder = new StringBuilder();

    /**
     * 数据中心id -> 接口返回内容
     */
    private final Map<String, String> responses = Collections.synchronizedMap(new LinkedHashMap<>());

    public void addResponse(String dcId, String response) {
        responses.put(dcId, response);
    }

    public Map<String, String> getResponses() {
        return responses;
    }

    /**
     * 解析各数据中心的返回，记录失败的数据中心及失败信息
     */
    public void resolve() {
        // Iterates the synchronized map without holding its lock, so no responses are added while
        // this runs.
        for (Map.Entry<String, String> entry : getResponses().entrySet()) {
            String dcId = entry.getKey();
            String response = entry.getValue();
            try {
                JSONObject object = JSONObject.parseObject(response);
                // A null parse result, a success flag that is false or absent, and unparsable text
                // all count as failure and land in the same catch.
                if (object == null || !object.getBooleanValue("success")) {
                    throw new RuntimeException("调用灰度接口返回失败");
                }
            } catch (Exception e) {
                logger.error("parse gray operation error, response is {}", response, e);
                failDatacenters.add(dcId);
                // The key must be a numeric data center id, because it is parsed to look up the
                // name.
                String dcName = DataCenterService.getDCName(Long.parseLong(dcId));
                errorBuilder.append("数据中心: ").append(dcName).append(" 调用灰度结束接口失败。").append("\n\r");
                errorBuilder.append("异常信息:").append("\n\r");
                errorBuilder.append(e.getMessage()).append("\n\r");
                errorBuilder.append("返回信息：").append("\n\r");
                errorBuilder.append(response).append("\n\r");
            }
        }
    }

    public boolean isSuccess() {
        return success && failDatacenters.isEmpty();
    }

    public String getErrorMessage() {
        return errorBuilder.toString();
    }
}
