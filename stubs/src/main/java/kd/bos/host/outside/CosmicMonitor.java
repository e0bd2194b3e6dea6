// Stand-in for the Cosmic monitor of a container cluster at http://127.0.0.1:<outside.http.port>/monitor/<name>/:
// external/getServiceList/ (the instances, with the properties asked for) and external/scrollRestart/ (restarts the
// instances of the apps named). Its account and instances are read once from <outside.http.dir>/monitor/<name>.json
// ({"username", "password", "instances": [{instanceId, appName, clusterName, properties}]}); the password MC sends is
// encrypted with the host key. Restarts are kept (each instance's startTimestamp, and the forms received).
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.encrypt.Encrypters;

public final class CosmicMonitor {

    private static final String PREFIX = "/monitor/";

    private static final Map<String, JSONObject> MONITORS = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> RESTARTS = new ConcurrentHashMap<>();

    private CosmicMonitor() {
    }

    public static void register(StandInServer server) {
        server.route(PREFIX, ex -> dispatch(server, ex));
    }

    /** 该 monitor 收到的滚动重启表单，按收到的先后 */
    public static List<JSONObject> restarts(String name) {
        return RESTARTS.getOrDefault(name, new ArrayList<>());
    }

    private static void dispatch(StandInServer server, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        int slash = path.indexOf('/');
        String name = slash < 0 ? path : path.substring(0, slash);
        String command = slash < 0 ? "" : path.substring(slash + 1);
        JSONObject monitor = monitor(server, name);
        if (monitor == null) {
            reply(ex, 404, null);
            return;
        }
        JSONObject req = StandInServer.json(StandInServer.body(ex));
        JSONObject auth = req.getJSONObject("auth") == null ? new JSONObject() : req.getJSONObject("auth");
        String password = auth.getString("password");
        if (password != null && Encrypters.isEncrypted(password)) {
            password = Encrypters.decode(password);
        }
        if (!monitor.getString("username").equals(auth.getString("username"))
                || !monitor.getString("password").equals(password)) {
            reply(ex, 403, null);
            return;
        }
        switch (command) {
            case "external/getServiceList/":
                serviceList(ex, monitor, req.getString("properties"));
                return;
            case "external/scrollRestart/":
                scrollRestart(ex, name, monitor, req.getJSONObject("scrollRestartForm"));
                return;
            default:
                reply(ex, 404, null);
        }
    }

    private static void serviceList(HttpExchange ex, JSONObject monitor, String properties) throws IOException {
        Set<String> asked = properties == null ? new HashSet<>() : new HashSet<>(Arrays.asList(properties.split(",")));
        JSONArray list = new JSONArray();
        for (Object o : monitor.getJSONArray("instances")) {
            JSONObject instance = (JSONObject) o;
            JSONObject info = new JSONObject();
            info.put("instanceId", instance.getString("instanceId"));
            info.put("appName", instance.getString("appName"));
            info.put("clusterName", instance.getString("clusterName"));
            info.put("startTimestamp", instance.getLongValue("startTimestamp"));
            JSONObject props = new JSONObject();
            JSONObject all = instance.getJSONObject("properties");
            if (all != null) {
                all.forEach((k, v) -> {
                    if (asked.contains(k)) {
                        props.put(k, v);
                    }
                });
            }
            info.put("properties", props);
            list.add(info);
        }
        JSONObject data = new JSONObject();
        data.put("serviceInfoList", list);
        reply(ex, 200, data);
    }

    private static void scrollRestart(HttpExchange ex, String name, JSONObject monitor, JSONObject form) throws IOException {
        JSONArray apps = form == null ? null : form.getJSONArray("selectAppNames");
        int restarted = 0;
        long now = System.currentTimeMillis();
        for (Object o : monitor.getJSONArray("instances")) {
            JSONObject instance = (JSONObject) o;
            if (apps != null && apps.contains(instance.getString("appName"))) {
                // Only the instance's startTimestamp is set to now in this stub, so later service
                // lists show the restart, while the real monitor restarts the matched instances.
                instance.put("startTimestamp", now);
                restarted++;
            }
        }
        if (restarted == 0) {
            reply(ex, 400, null);
            return;
        }
        RESTARTS.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(form);
        reply(ex, 200, new JSONObject());
    }

    private static JSONObject monitor(StandInServer server, String name) throws IOException {
        JSONObject monitor = MONITORS.get(name);
        if (monitor != null) {
            return monitor;
        }
        Path file = server.getDir().resolve("monitor").resolve(name + ".json").normalize();
        if (name.isEmpty() || !file.startsWith(server.getDir()) || !Files.isRegularFile(file)) {
            return null;
        }
        monitor = StandInServer.json(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        if (monitor.getJSONArray("instances") == null) {
            monitor.put("instances", new JSONArray());
        }
        JSONObject known = MONITORS.putIfAbsent(name, monitor);
        return known == null ? monitor : known;
    }

    /** monitor 的应答：status、code（200 成功，403 认证失败，400 无可重启的应用，404 无此 monitor 或命令） */
    private static void reply(HttpExchange ex, int code, JSONObject data) throws IOException {
        JSONObject rs = new JSONObject();
        rs.put("status", code == 200);
        rs.put("code", code);
        if (data != null) {
            rs.put("data", data);
        }
        StandInServer.sendJson(ex, 200, rs);
    }
}
