/*
 * Starts one in-process host on first use and shares it across tests, then posts JSON to its
 * routes with an X-MC-User header naming the caller. url() builds the host settings from fixed
 * values plus selected keys of ../host.properties, and asks for port 0 for ZooKeeper, SSH and
 * Elasticsearch. It caches both the URL and the settings, and setting and post call it first. api
 * and event wrap post for the administrator, and newRow saves fixture rows straight through the
 * data layer.
 */
package kd.bos.mc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostMain;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试用宿主：进程内启动（内存库、空闲端口），按用户调用接口和表单路由
 */
public final class TestHost {

    public static final String ADMIN = "administrator";

    /**
     * Both are set once by url() under the class lock; settings is the object that was handed to
     * HostMain.start, and setting() reads it back.
     */
    private static String url;
    private static Properties settings;

    private TestHost() {
    }

    /**
     * synchronized so that concurrent first calls start only one host; later calls return the
     * cached URL.
     */
    public static synchronized String url() throws IOException {
        if (url == null) {
            Properties settings = new Properties();
            settings.setProperty("host.encrypt.key", "mc-test-key");
            settings.setProperty("host.accountId", "0");
            // 外部服务：ZooKeeper、SSH 机器取空闲端口，HTTP 替身用 mc.cnf 所指端口；PostgreSQL 由 .ci/postgres 启动
            try (Reader in = Files.newBufferedReader(Paths.get("..", "host.properties"), StandardCharsets.UTF_8)) {
                Properties repo = new Properties();
                repo.load(in);
                // Properties.setProperty rejects a null value, so every key listed here must be
                // present in host.properties or startup fails.
                for (String key : new String[]{"outside.http.port", "outside.ssh.user", "outside.ssh.password",
                        "outside.pg.port", "outside.pg.user", "outside.pg.password", "outside.es.version", "outside.es.user",
                        "outside.es.password"}) {
                    settings.setProperty(key, repo.getProperty(key));
                }
                // MC 自身的集群名、租户及其 ZooKeeper 中的集群配置
                for (String key : repo.stringPropertyNames()) {
                    // Copies every outside.zk.seed.* key, plus clusterName and host.tenantId.
                    if (key.startsWith("outside.zk.seed.") || key.equals("clusterName") || key.equals("host.tenantId")) {
                        settings.setProperty(key, repo.getProperty(key));
                    }
                }
            }
            settings.setProperty("outside.zk.port", "0");
            settings.setProperty("outside.ssh.port", "0");
            settings.setProperty("outside.es.port", "0");
            url = HostMain.start(settings).getUrl();
            // Assigned only after start returns, so a failed start leaves url null and the next
            // call tries again.
            TestHost.settings = settings;
        }
        return url;
    }

    /** 宿主的设置（外部服务的实际端口、用户等） */
    public static String setting(String key) throws IOException {
        // Makes sure the host and its settings exist before reading.
        url();
        return settings.getProperty(key);
    }

    /** 新建并保存一行数据：字段名、值成对 */
    public static DynamicObject newRow(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Same key/value pairing rule as Pages.event: keys must be Strings and the count must be
        // even.
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * 以管理员调用 /kapi/app/mc/{api}
     */
    public static JSONObject api(String api, Object params) throws IOException {
        // The administrator is the caller, and post serializes params to JSON.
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
        // Unlike Pages.event, this does not check the reply's error field; it only returns the
        // state object.
        return post(ADMIN, "/form/event", body).getJSONObject("state");
    }

    public static JSONObject post(String user, String path, Object body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Two-minute read timeout for slow page or API work; the connect timeout is left unset.
        conn.setReadTimeout(120000);
        conn.setRequestProperty("Content-Type", "application/json");
        // A null user sends no X-MC-User header.
        if (user != null) {
            conn.setRequestProperty("X-MC-User", user);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // For status 400 and above the body is read from the error stream, so the JSON error reply
        // is still parsed.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Copies the body in 8 KB chunks until the stream ends, then decodes the whole of it
            // as UTF-8 JSON.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
