// Stand-in for Kingdee cloud GPaaS (the container platform API that mc.cnf names) at
// http://127.0.0.1:<outside.http.port>/gpaas/: lockCluster, unlockCluster, serviceRestart, envRestart (POST, form),
// getEnvApps, getConfigMap (GET). The apps of a container cluster (pid, cname) and its config maps are read once from
// <outside.http.dir>/gpaas/<pid>/<cname>.json ({"apps": [{name, status, envs}], "configMaps": {group: [{name, value}]}});
// restarts and app statuses are kept in memory, and every call (locks and unlocks too) is kept as it was received.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Gpaas {

    private static final String PREFIX = "/gpaas/";
    private static final String[] AUTH_HEADERS = {"X-Console-Ukey", "X-Api-ClientID", "X-Api-ClientSecret"};
    /** 应用状态：运行中 */
    private static final String RUNNING = "2";

    /** pid/cname -> 容器集群 */
    private static final Map<String, JSONObject> CLUSTERS = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, String>>> CALLS = new ConcurrentHashMap<>();

    private Gpaas() {
    }

    public static void register(StandInServer server) {
        server.route(PREFIX, ex -> dispatch(server, ex));
    }

    /** 收到的某接口调用的参数，按收到的先后 */
    public static List<Map<String, String>> calls(String operation) {
        return CALLS.getOrDefault(operation, new ArrayList<>());
    }

    private static void dispatch(StandInServer server, HttpExchange ex) throws IOException {
        String op = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = StandInServer.params(ex, StandInServer.body(ex));
        for (String h : AUTH_HEADERS) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v == null || v.isEmpty()) {
                reply(ex, 401, "缺少认证信息：" + h, null);
                return;
            }
        }
        CALLS.computeIfAbsent(op, k -> new CopyOnWriteArrayList<>()).add(params);
        String pid = params.get("pid");
        String cname = params.get("cname");
        switch (op) {
            case "lockCluster":
            case "unlockCluster":
                // 锁定与解锁只记下调用（见 calls）
                reply(ex, 0, "success", null);
                return;
            case "getEnvApps":
                reply(ex, 0, "success", apps(server, pid, cname));
                return;
            case "getConfigMap":
                reply(ex, 0, "success", configMap(server, pid, params.get("name")));
                return;
            case "serviceRestart":
                restart(ex, server, pid, params.get("sname"), null);
                return;
            case "envRestart":
                restart(ex, server, pid, null, cname);
                return;
            default:
                reply(ex, 404, "不支持的接口：" + op, null);
        }
    }

    /** 重启一个服务（sname）或容器集群（cname）的所有服务：其状态为运行中，重启次数加一 */
    private static void restart(HttpExchange ex, StandInServer server, String pid, String sname, String cname)
            throws IOException {
        int restarted = 0;
        for (JSONObject cluster : clusters(server, pid)) {
            if (cname != null && !cname.equals(cluster.getString("cname"))) {
                continue;
            }
            for (Object o : cluster.getJSONArray("apps")) {
                JSONObject app = (JSONObject) o;
                if (sname == null || sname.equals(app.getString("name"))) {
                    app.put("status", RUNNING);
                    app.put("restarts", app.getIntValue("restarts") + 1);
                    restarted++;
                }
            }
        }
        if (restarted == 0) {
            reply(ex, 1004, "服务不存在：" + (sname == null ? cname : sname), null);
        } else {
            reply(ex, 0, "success", null);
        }
    }

    private static JSONArray apps(StandInServer server, String pid, String cname) throws IOException {
        return cluster(server, pid, cname).getJSONArray("apps");
    }

    private static JSONArray configMap(StandInServer server, String pid, String name) throws IOException {
        for (JSONObject cluster : clusters(server, pid)) {
            JSONArray map = cluster.getJSONObject("configMaps").getJSONArray(name);
            if (map != null) {
                return map;
            }
        }
        return new JSONArray();
    }

    private static List<JSONObject> clusters(StandInServer server, String pid) throws IOException {
        List<JSONObject> list = new ArrayList<>();
        Path dir = server.getDir().resolve("gpaas").resolve(String.valueOf(pid));
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = f.getFileName().toString();
                    if (name.endsWith(".json")) {
                        cluster(server, pid, name.substring(0, name.length() - ".json".length()));
                    }
                }
            }
        }
        CLUSTERS.forEach((k, v) -> {
            if (k.startsWith(pid + "/")) {
                list.add(v);
            }
        });
        return list;
    }

    private static JSONObject cluster(StandInServer server, String pid, String cname) throws IOException {
        String key = pid + "/" + cname;
        JSONObject cluster = CLUSTERS.get(key);
        if (cluster != null) {
            return cluster;
        }
        Path file = server.getDir().resolve("gpaas").resolve(String.valueOf(pid)).resolve(cname + ".json").normalize();
        cluster = file.startsWith(server.getDir()) && Files.isRegularFile(file)
                ? StandInServer.json(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONObject();
        cluster.put("cname", cname);
        if (cluster.getJSONArray("apps") == null) {
            cluster.put("apps", new JSONArray());
        }
        if (cluster.getJSONObject("configMaps") == null) {
            cluster.put("configMaps", new JSONObject());
        }
        JSONObject known = CLUSTERS.putIfAbsent(key, cluster);
        return known == null ? cluster : known;
    }

    private static void reply(HttpExchange ex, int errcode, String description, Object data) throws IOException {
        JSONObject rs = new JSONObject();
        rs.put("errcode", errcode);
        rs.put("description", description);
        if (data != null) {
            rs.put("data", data);
        }
        StandInServer.sendJson(ex, 200, rs);
    }
}
