package kd.bos.mc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.host.HostMain;

/**
 * 测试用宿主：进程内启动（内存库、空闲端口），按用户调用接口和表单路由
 */
public final class TestHost {

    public static final String ADMIN = "administrator";

    private static String url;

    private TestHost() {
    }

    public static synchronized String url() throws IOException {
        if (url == null) {
            Properties settings = new Properties();
            settings.setProperty("host.encrypt.key", "mc-test-key");
            settings.setProperty("host.accountId", "0");
            url = HostMain.start(settings).getUrl();
        }
        return url;
    }

    /**
     * 以管理员调用 /kapi/app/mc/{api}
     */
    public static JSONObject api(String api, Object params) throws IOException {
        return post(ADMIN, "/kapi/app/mc/" + api, params);
    }

    /**
     * 以管理员向页面发送事件（/form/event），返回页面状态
     */
    public static JSONObject event(String pageId, Object... keyValues) throws IOException {
        JSONObject body = new JSONObject();
        body.put("pageId", pageId);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return post(ADMIN, "/form/event", body).getJSONObject("state");
    }

    public static JSONObject post(String user, String path, Object body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("Content-Type", "application/json");
        if (user != null) {
            conn.setRequestProperty("X-MC-User", user);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
