// Stand-in for the deploy calls of a managed Cosmic cluster's mservice (on Mservice): api/mc/deploy/doDeploy.do
// (type u: fetch the dmurl and run the DM on the data centre's database in the background; p|s: its status and
// logs), beforeDeploy.do and afterDeploy.do (u: a task that records its package, version and isv, the metadata
// rebuild of afterDeploy reading the tables of the data centre's database; s: its status and logs),
// api/deploy/deployJar.do (deploy: fetch each jar url; init). Tasks, statuses and logs are kept per data centre.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;

import org.apache.commons.io.IOUtils;

public final class MserviceDeploy {

    private static final String RUNNING = "2";
    private static final String SUCCESS = "1";
    private static final String FAILED = "0";

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    /** 每个数据中心（账套）的任务 */
    private static final Map<String, List<JSONObject>> TASKS = new ConcurrentHashMap<>();
    private static final ExecutorService RUNNER = Executors.newCachedThreadPool();

    private MserviceDeploy() {
    }

    static void register() {
        Mservice.on("api/mc/deploy/doDeploy.do", (ex, login, body) -> deploy(ex, login, "doDeploy"));
        Mservice.on("api/mc/deploy/beforeDeploy.do", (ex, login, body) -> deploy(ex, login, "beforeDeploy"));
        Mservice.on("api/mc/deploy/afterDeploy.do", (ex, login, body) -> deploy(ex, login, "afterDeploy"));
        Mservice.on("api/deploy/deployJar.do", MserviceDeploy::deployJar);
    }

    /** 数据中心收到的任务（副本）：taskid、api、params、status、logs */
    public static List<JSONObject> tasks(String account) {
        List<JSONObject> rs = new ArrayList<>();
        for (JSONObject task : TASKS.getOrDefault(account, new ArrayList<>())) {
            rs.add((JSONObject) task.clone());
        }
        return rs;
    }

    private static void deploy(HttpExchange ex, Mservice.Login login, String api) throws IOException {
        Map<String, String> query = StandInServer.params(ex, null);
        String type = query.get("type");
        JSONObject params = StandInServer.json(query.get("params"));
        JSONObject rs = new JSONObject();
        if ("u".equals(type)) {
            JSONObject task = newTask(login.account, api, params);
            if ("doDeploy".equals(api)) {
                RUNNER.execute(() -> runDm(login.account, task));
            } else {
                prepareOrRebuild(login.account, task, api, params);
            }
            JSONObject data = new JSONObject();
            data.put("taskid", task.getString("taskid"));
            rs.put("success", true);
            rs.put("data", data);
        } else if ("p".equals(type) || "s".equals(type)) {
            JSONObject task = find(login.account, params.getString("taskid"));
            if (task == null) {
                rs.put("success", false);
                rs.put("message", "任务不存在：" + params.getString("taskid"));
            } else {
                JSONObject data = new JSONObject();
                data.put("status", task.getString("status"));
                data.put("warn", false);
                data.put("logs", task.getString("logs"));
                rs.put("success", true);
                rs.put("data", data);
            }
        } else if ("releaseGray".equals(type) || "stopGray".equals(type)) {
            MserviceGray.operate(ex, login, type, params);
            return;
        } else {
            rs.put("success", false);
            rs.put("message", "不支持的类型：" + type);
        }
        StandInServer.sendJson(ex, 200, rs);
    }

    /** 升级前处理只记录；升级后重建元数据读数据中心库的表，库不可用时失败 */
    private static void prepareOrRebuild(String account, JSONObject task, String api, JSONObject params) {
        String done = String.format("%s完成：pkName=%s，ver=%s，isv=%s", api, params.getString("pkName"),
                params.getString("ver"), params.getString("isv"));
        if ("afterDeploy".equals(api)) {
            int tables = 0;
            try (Connection conn = connect(account);
                 ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables++;
                }
            } catch (Exception e) {
                log(task, "元数据重建失败：" + e);
                task.put("status", FAILED);
                return;
            }
            done += "，重建元数据表数：" + tables;
        }
        log(task, done);
        task.put("status", SUCCESS);
    }

    private static void deployJar(HttpExchange ex, Mservice.Login login, String body) throws IOException {
        JSONObject req = StandInServer.json(body);
        JSONObject task = newTask(login.account, "deployJar", req);
        JSONObject rs = new JSONObject();
        try {
            if ("deploy".equals(req.getString("opType"))) {
                JSONArray args = req.getJSONArray("args");
                for (int i = 0; args != null && i < args.size(); i++) {
                    String url = args.getJSONObject(i).getString("url");
                    log(task, "部署jar：" + url + "，大小：" + fetch(url).length);
                }
            }
            task.put("status", SUCCESS);
            rs.put("success", true);
        } catch (IOException e) {
            log(task, "热部署失败：" + e);
            task.put("status", FAILED);
            rs.put("success", false);
            rs.put("error", String.valueOf(e));
        }
        StandInServer.sendJson(ex, 200, rs);
    }

    private static JSONObject newTask(String account, String api, JSONObject params) {
        JSONObject task = new JSONObject();
        task.put("taskid", String.valueOf(IDS.incrementAndGet()));
        task.put("api", api);
        task.put("params", params);
        task.put("status", RUNNING);
        task.put("logs", "");
        TASKS.computeIfAbsent(account, k -> new CopyOnWriteArrayList<>()).add(task);
        return task;
    }

    private static JSONObject find(String account, String taskId) {
        for (JSONObject task : TASKS.getOrDefault(account, new ArrayList<>())) {
            if (task.getString("taskid").equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    private static synchronized void log(JSONObject task, String line) {
        task.put("logs", task.getString("logs") + line + "\n");
    }

    /** 取回 DM，在数据中心的库上执行 */
    private static void runDm(String account, JSONObject task) {
        String url = task.getJSONObject("params").getString("dmurl");
        List<String> lines = new ArrayList<>();
        String status = FAILED;
        try {
            log(task, "获取DM：" + url);
            byte[] dm = fetch(url);
            try (Connection conn = connect(account)) {
                DmRunner.run(url.substring(url.lastIndexOf('/') + 1), dm, conn, lines);
            }
            status = SUCCESS;
        } catch (Exception e) {
            lines.add("deploy script error：" + e);
        }
        lines.forEach(line -> log(task, line));
        task.put("status", status);
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** 数据中心的库：路由 sys 的库，否则其第一个库 */
    private static Connection connect(String account) throws Exception {
        JSONObject db = DB.query(DBRoute.base, "SELECT D.FDBINSTANCE, C.FDBTYPE, C.FIP, C.FPORT, C.FUSERNAME, C.FPASSWORD"
                + " FROM T_MC_DATACENTER_DB D INNER JOIN T_MC_DBCONNECTION C ON C.FID = D.FDBSOURCE"
                + " WHERE D.FDATACENTERID = ? ORDER BY CASE WHEN D.FDBID = 'sys' THEN 0 ELSE 1 END, D.FID",
                new Object[]{Long.parseLong(account)}, r -> {
                    if (!r.next()) {
                        return null;
                    }
                    JSONObject o = new JSONObject();
                    for (int i = 1; i <= 6; i++) {
                        o.put(String.valueOf(i), r.getString(i));
                    }
                    return o;
                });
        if (db == null) {
            throw new IllegalStateException("数据中心" + account + "没有数据库");
        }
        String url = String.format("jdbc:%s://%s:%s/%s", db.getString("2"), db.getString("3"), db.getString("4"),
                db.getString("1"));
        return DriverManager.getConnection(url, db.getString("5"), Encrypters.decode(db.getString("6")));
    }
}
