/*
 * Singleton that validates monitor JSON responses and turns the data.serviceInfoList array into
 * InstanceInfo objects; Monitor calls checkStatus first and then deserialize.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * monitor返回数据反序列化
 */
public class MonitorResponseDeserializer {

    private MonitorResponseDeserializer() {
    }

    /**
     * The holder class creates the one shared, stateless instance when getInstance is first
     * called.
     */
    public static MonitorResponseDeserializer getInstance() {
        return Holder.instance;
    }

    /**
     * 状态检查
     */
    public void checkStatus(JSONObject response) {
        // A response whose code matches no MonitorStatus parses to ERROR and is reported with the
        // whole response text; a known non-success code, such as 403, is reported with its
        // description.
        if (!MonitorStatus.success(response)) {
            MonitorStatus status = MonitorStatus.parse(response);
            if (status == MonitorStatus.ERROR) {
                throw new MonitorInvocationException(String.format("解析返回值状态异常，返回值%s", response));
            } else {
                throw new MonitorInvocationException(String.format("接口调用失败，%s", status.desc));
            }
        }
    }

    public List<InstanceInfo> deserialize(JSONObject response) {
        final JSONArray serviceList = this.checkAndGetServiceList(response);
        return serviceList.stream()
                .map(o -> new InstanceInfo((JSONObject) o))
                .collect(Collectors.toList());
    }

    /**
     * Both data and serviceInfoList must be present and non-empty, so deserialize never returns an
     * empty list.
     */
    private JSONArray checkAndGetServiceList(JSONObject response) {
        JSONObject data = response.getJSONObject("data");
        if (data == null || data.isEmpty()) {
            throw new MonitorInvocationException("返回信息data为空");
        }
        JSONArray serviceInfoList = data.getJSONArray("serviceInfoList");
        if (serviceInfoList == null || serviceInfoList.isEmpty()) {
            throw new MonitorInvocationException("返回信息serviceInfoList为空");
        }
        return serviceInfoList;
    }

    private static final class Holder {
        private static final MonitorResponseDeserializer instance = new MonitorResponseDeserializer();
    }
}
