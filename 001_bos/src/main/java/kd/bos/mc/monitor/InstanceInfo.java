/*
 * Copies one service instance entry from a fastjson object into fields at construction.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * monitor 返回的服务实例信息(serviceInfoList 中的一项)
 */
public class InstanceInfo {

    private final String instanceId;
    private final String appName;
    private final String clusterName;
    private final long startTimestamp;
    /**
     * 按请求的 properties 返回的实例属性
     */
    private final Map<String, String> properties = new HashMap<>();

    public InstanceInfo(JSONObject serviceInfo) {
        this.instanceId = serviceInfo.getString("instanceId");
        this.appName = serviceInfo.getString("appName");
        this.clusterName = serviceInfo.getString("clusterName");
        // getLongValue yields 0 when startTimestamp is absent, while the string getters above
        // yield null for missing keys.
        this.startTimestamp = serviceInfo.getLongValue("startTimestamp");
        JSONObject props = serviceInfo.getJSONObject("properties");
        // A missing properties object leaves the map empty. Values are converted with
        // String.valueOf, so the number 8080 becomes "8080", and null values stay as null entries.
        if (props != null) {
            props.forEach((k, v) -> properties.put(k, v == null ? null : String.valueOf(v)));
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAppName() {
        return appName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * Returns the live map, so changes a caller makes show in this instance.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
