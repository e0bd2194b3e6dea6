/*
 * Checks each data center's asynchronous gray-operation response and records failures on the
 * shared result state. For every response, keyed by data center id, it parses the JSON, requires a
 * true success flag, reads data.status as a GrayStatus and logs a warning when data.warn is set.
 * An ERROR or FAILED status, a false flag or any parsing exception adds the id to failDatacenters
 * and appends the name, exception message and raw response to errorBuilder.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;

import org.slf4j.Logger;

public class AsyncGrayInvokeResult extends GrayInvokeResult{
    private static final Logger logger = LoggerBuilder.gotLogger(AsyncGrayInvokeResult.class);

    @Override
    public void resolve() {
        for (Map.Entry<String, String> entry : getResponses().entrySet()) {
            String dcId = entry.getKey();
            String response = entry.getValue();
            String dcName;
            try {
                JSONObject object = JSONObject.parseObject(response);
                // Only a false success flag clears the success field; a bad status below records
                // the data center as failed without changing it.
                if(!object.getBoolean("success")){
                    success = false;
                    throw new RuntimeException("调用获取灰度状态接口返回失败");
                }
                JSONObject data = object.getJSONObject("data");
                AsyncGrayInvoker.GrayStatus grayStatus = AsyncGrayInvoker.GrayStatus.getGrayStatus(data.getInteger("status"));
                Boolean warn = data.getBoolean("warn");
                // A missing warn flag unboxes null and throws, so it is handled as a failed
                // response.
                if(warn){
                    logger.warn("gray operation has warn, response is {}", response);
                }
                if(AsyncGrayInvoker.GrayStatus.ERROR == grayStatus || AsyncGrayInvoker.GrayStatus.FAILED == grayStatus){
                    throw  new RuntimeException("当前灰度状态异常");
                }
            } catch (Exception e) {
                logger.error("parse async gray operation error, response is {}", response, e);
                failDatacenters.add(dcId);
                // The map key is parsed as a numeric data center id to look up its display name
                // for the message.
                dcName = DataCenterService.getDCName(Long.parseLong(entry.getKey()));
                errorBuilder.append("数据中心: ").append(dcName).append(" 调用灰度结束接口失败。").append("\n\r");
                errorBuilder.append("异常信息:").append("\n\r");
                errorBuilder.append(e.getMessage()).append("\n\r");
                errorBuilder.append("返回信息：").append("\n\r");
                errorBuilder.append(entry.getValue()).append("\n\r");
            }
        }
    }
}
