/*
 * Maps the monitor's numeric response codes to named statuses with readable descriptions; ERROR
 * also serves as the result for any code not listed.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONObject;

/**
 * monitor status
 */
public enum MonitorStatus {

    SUCCESS(200, "成功"),
    NO_AUTH(403, "用户名或密码错误"),
    NOT_CONTAINER(409, "当前非容器环境"),
    EMPTY_APP_NAME(400, "未解析到需要重启的应用"),
    ERROR(500, "状态解析异常");

    public final int code;
    public final String desc;

    MonitorStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * 解析
     */
    public static MonitorStatus parse(JSONObject jsonObject) {
        // The JSON code is compared against each constant's code in turn; an unmatched code gives
        // ERROR.
        Integer code = jsonObject.getInteger("code");
        for (MonitorStatus value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return MonitorStatus.ERROR;
    }

    public static MonitorStatus parse(int code) {
        for (MonitorStatus value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return MonitorStatus.ERROR;
    }

    public static boolean success(JSONObject jsonObject) {
        // A response counts as successful only when its status flag is true and its code equals
        // 200; both keys must be present.
        return jsonObject.getBoolean("status") && jsonObject.getInteger("code").equals(MonitorStatus.SUCCESS.code);
    }
}
