// Stand-in for the Nacos config server (the HTTP API nacos-client 1.4.x and MC's NacosHelper call) at
// http://127.0.0.1:<outside.http.port>/nacos/: login (v1/auth/users/login, the fresh server's account nacos/nacos),
// namespaces (v1/console/namespaces: list, create) and configs (v1/cs/configs: publish, remove), kept in memory.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Nacos {

    private static final String PREFIX = "/nacos/";
    private static final String USER = "nacos";
    private static final String PASSWORD = "nacos";

    /** 命名空间 id -> 名称 */
    private static final Map<String, String> NAMESPACES = new ConcurrentHashMap<>();
    /** 命名空间 -> (group@@dataId -> 内容) */
    private static final Map<String, Map<String, String>> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private Nacos() {
    }

    public static void register(StandInServer server) {
        server.route(PREFIX, Nacos::dispatch);
    }

    /** 发布到该命名空间、分组的配置内容，无则 null */
    public static String config(String namespace, String group, String dataId) {
        return CONFIGS.getOrDefault(namespace, new ConcurrentHashMap<>()).get(key(group, dataId));
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = StandInServer.params(ex, StandInServer.body(ex));
        String method = ex.getRequestMethod();
        switch (path) {
            case "v1/auth/users/login":
                if (!USER.equals(params.get("username")) || !PASSWORD.equals(params.get("password"))) {
                    text(ex, 403, "unknown user!");
                    return;
                }
                // Tokens are kept until the process ends and never expire here, although tokenTtl
                // is sent; a real server rejects a token once its TTL has passed.
                String token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(token, params.get("username"));
                JSONObject login = new JSONObject();
                login.put("accessToken", token);
                login.put("tokenTtl", 18000);
                login.put("globalAdmin", true);
                StandInServer.sendJson(ex, 200, login);
                return;
            case "v1/console/namespaces":
                if ("GET".equals(method)) {
                    namespaces(ex);
                    return;
                }
                if (!USER.equals(params.get("username")) || !PASSWORD.equals(params.get("password"))) {
                    text(ex, 403, "unknown user!");
                    return;
                }
                // An empty or missing customNamespaceId gives false here, whereas a real server
                // generates a uuid as the id.
                String id = params.get("customNamespaceId");
                text(ex, 200, String.valueOf(id != null && !id.isEmpty()
                        && NAMESPACES.putIfAbsent(id, params.getOrDefault("namespaceName", id)) == null));
                return;
            case "v1/cs/configs":
                configs(ex, method, params);
                return;
            default:
                text(ex, 404, "not found: " + path);
        }
    }

    private static void namespaces(HttpExchange ex) throws IOException {
        JSONArray data = new JSONArray();
        data.add(namespace("", "public"));
        NAMESPACES.forEach((id, name) -> data.add(namespace(id, name)));
        JSONObject rs = new JSONObject();
        rs.put("code", 200);
        rs.put("data", data);
        StandInServer.sendJson(ex, 200, rs);
    }

    private static JSONObject namespace(String id, String name) {
        // Entries carry only the id, name and config count, while a real server also sends quota
        // and type.
        JSONObject ns = new JSONObject();
        ns.put("namespace", id);
        ns.put("namespaceShowName", name);
        ns.put("configCount", CONFIGS.getOrDefault(id, new ConcurrentHashMap<>()).size());
        return ns;
    }

    private static void configs(HttpExchange ex, String method, Map<String, String> params) throws IOException {
        if (!TOKENS.containsKey(String.valueOf(params.get("accessToken")))) {
            text(ex, 403, "token invalid!");
            return;
        }
        String tenant = params.getOrDefault("tenant", "");
        if (!tenant.isEmpty() && !NAMESPACES.containsKey(tenant)) {
            text(ex, 400, "namespace not exist: " + tenant);
            return;
        }
        String dataId = params.get("dataId");
        String group = params.get("group") == null || params.get("group").isEmpty() ? "DEFAULT_GROUP" : params.get("group");
        Map<String, String> configs = CONFIGS.computeIfAbsent(tenant, k -> new ConcurrentHashMap<>());
        if ("POST".equals(method)) {
            if (dataId == null || dataId.isEmpty() || params.get("content") == null) {
                text(ex, 400, "dataId or content is empty");
                return;
            }
            configs.put(key(group, dataId), params.get("content"));
        } else if ("DELETE".equals(method)) {
            configs.remove(key(group, dataId));
        } else {
            text(ex, 405, "method not allowed");
            return;
        }
        text(ex, 200, "true");
    }

    private static String key(String group, String dataId) {
        return (group == null || group.isEmpty() ? "DEFAULT_GROUP" : group) + "@@" + dataId;
    }

    private static void text(HttpExchange ex, int status, String text) throws IOException {
        StandInServer.send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
