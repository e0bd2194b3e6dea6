/*
 * Drives cluster upgrades through MC's web APIs and checks both their effects and their reports.
 * Helpers build patches in the Upgrades warehouse and start an upgrade; waitDone then polls
 * GetUpgradeStatus until the stat leaves updating. tasks reads what MserviceDeploy recorded for
 * one data center, and tables lists the matching tables in that data center's PostgreSQL database.
 * Each test creates its own cluster and tenant under unique names through Upgrades.cluster, then
 * compares the DM results, version records, deploy calls, files in the HTTP and SSH server
 * directories, and the status and log APIs.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.upgrade.Upgrades.api;
import static kd.bos.mc.upgrade.Upgrades.kdpkg;
import static kd.bos.mc.upgrade.Upgrades.kdpkgs;
import static kd.bos.mc.upgrade.Upgrades.write;
import static kd.bos.mc.upgrade.Upgrades.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.outside.CosmicMonitor;
import kd.bos.host.outside.Gpaas;
import kd.bos.host.outside.MserviceDeploy;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.Pages;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 接口升级集群（数据中心经 mservice 替身执行 DM、应用仓库、热部署、静态资源、元数据重建、版本记录），
 * 状态与日志接口报告
 */
class UpgradeApiTest {

    /**
     * Polls once a second for up to 300 tries, about five minutes, and returns the first status
     * that is no longer updating; a run still updating after that fails the test.
     */
    static JSONObject waitDone(long updateId) throws Exception {
        for (int i = 0; i < 300; i++) {
            JSONObject st = api("GetUpgradeStatus", "updateId", updateId).getJSONObject("data");
            if (!"updating".equals(st.getString("stat"))) {
                return st;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("升级未结束");
    }

    static JSONObject waitDone(JSONObject started) throws Exception {
        return waitDone(Upgrades.ok(started).getJSONObject("data").getLongValue("updateId"));
    }

    /** 补丁仓库 path 下的标准补丁：产品 cosmic_t1 的一个 DM */
    static void patch(String path, String version, String dmSql) throws Exception {
        // The descriptor lists one dm package, t1-dm.zip, at sourcePath dm, matching the folder
        // the zip is written into. The SQL goes in as sys/001.sql, which is the file name the
        // failure log later reports.
        Path dir = Upgrades.warehouse.resolve(path);
        write(dir.resolve("kdpkgs.xml"), kdpkgs("kingdee", "1.0", "cosmic_t1", version, "1",
                kdpkg("1", "dm", "t1-dm.zip", "dm")));
        write(dir.resolve("dm/t1-dm.zip"), zip("sys/001.sql", dmSql));
    }

    /** 替身收到的某接口的任务 */
    static List<JSONObject> tasks(long dc, String api) {
        // Keeps only the tasks whose api field equals the given name, in the order
        // MserviceDeploy.tasks returns them, so index 0 is the first such call.
        return MserviceDeploy.tasks(String.valueOf(dc)).stream().filter(t -> api.equals(t.getString("api")))
                .collect(Collectors.toList());
    }

    /** 数据中心库中名称匹配的表 */
    static String tables(long dc, String like) throws Exception {
        // string_agg over pg_tables gives one comma-separated string sorted by name, or null when
        // no table matches, as failedDmIsReportedWithItsLogs expects; like is a LIKE pattern such
        // as t_up_%.
        try (Connection c = Upgrades.connect(Upgrades.database(dc)); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT string_agg(tablename, ',' ORDER BY tablename) FROM pg_tables"
                     + " WHERE tablename LIKE '" + like + "'")) {
            // An aggregate with no GROUP BY always yields exactly one row, so the result of next()
            // is not checked.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void clusterIsUpgradedAndReported() throws Exception {
        // Two data centers, so the per-data-center status list and the loop below each cover more
        // than one.
        long[] dcs = Upgrades.cluster("c_up", "t_up", 2);
        Upgrades.wholeAndSepPatches();
        JSONObject started = api("UpgradeService", "number", "c_up");
        // Right after the start call the stat is still updating and the second data center reports
        // isUpdating; the same flag is checked again as false once waitDone returns.
        assertEquals("updating", started.getJSONObject("data").getString("stat"));
        assertTrue(api("GetEnvironmentStatus", "dcId", dcs[1]).getJSONObject("data").getBooleanValue("isUpdating"));
        JSONObject st = waitDone(started);
        assertEquals("success", st.getString("stat"));
        long updateId = st.getLongValue("updateId");
        // DataCenterStatusService lists one entry per data center, and both must read 成功.
        assertEquals("[成功, 成功]", api("DataCenterStatusService", "updateId", updateId).getJSONArray("data").stream()
                .map(d -> ((JSONObject) d).getString("status")).collect(Collectors.toList()).toString());
        assertFalse(api("GetEnvironmentStatus", "dcId", dcs[1]).getJSONObject("data").getBooleanValue("isUpdating"));
        // 集群 ZooKeeper 上的升级标记已复位
        assertEquals("false", new DefaultZookeeperSender(st.getLongValue("envId")).getCommonPropData("sys.portal.isUpdating"));
        for (long dc : dcs) {
            // 替身取回 DM 在数据中心库上执行；升级前后调用带补丁的版本与 isv；数据中心版本记录
            assertEquals("1", tasks(dc, "doDeploy").get(0).getString("status"));
            assertEquals("t_up_done", tables(dc, "t_up_%"));
            JSONObject after = tasks(dc, "afterDeploy").get(0).getJSONObject("params");
            // The afterDeploy params carry the patch version 5.0.003 and its isv, joined with a
            // bar so one assertion compares both.
            assertEquals("5.0.003|kingdee", after.getString("ver") + "|" + after.getString("isv"));
            assertEquals(Collections.singletonMap("cosmic_t1", "5.0.003"), VersionRecordService.getMapCurrVersions(dc));
        }
        // Only the first tenant entry and its first detail are checked: tenant t_up, product
        // cosmic_t1, version 5.0.003.
        JSONObject first = api("GetFirstUpgradeVersionInfo", "tenantNumbers", Collections.singletonList("t_up"))
                .getJSONArray("data").getJSONObject(0);
        JSONObject detail = first.getJSONArray("detail").getJSONObject(0);
        assertEquals("t_up|cosmic_t1|5.0.003", first.getString("tenantNumber") + "|" + detail.getString("productNumber")
                + "|" + detail.getString("version"));
        assertTrue(api("EnvUpdateLogService", "updateId", updateId, "processCode", "datacentersUpdate")
                .getJSONArray("data").toJSONString().contains("所有数据中心升级成功"));
    }

    @Test
    void failedDmIsReportedWithItsLogs() throws Exception {
        long dc = Upgrades.cluster("c_upf", "t_upf", 1)[0];
        // The first statement would create t_upf_a and the second inserts into a table that does
        // not exist, so sys/001.sql fails after a statement that would have worked on its own.
        patch("fail-latest", "5.0.004", "CREATE TABLE t_upf_a (fid INT);\nINSERT INTO t_upf_none VALUES (1);\n");
        JSONObject st = waitDone(api("UpgradeService", "number", "c_upf", "patchName", "fail-latest"));
        assertEquals("failed", st.getString("stat"));
        long updateId = st.getLongValue("updateId");
        // 出错的 sql 文件整个回滚；数据中心版本不记录
        assertNull(tables(dc, "t_upf_%"));
        assertTrue(VersionRecordService.getMapCurrVersions(dc).isEmpty());
        // The failed DM entry gives the zip name, the data center id and logId; logId is then
        // passed as taskid to UpgradestateService.
        JSONObject failed = api("GetFailedDMList", "updateId", updateId).getJSONArray("data").getJSONObject(0);
        assertEquals("t1-dm.zip|" + dc, failed.getString("dmName") + "|" + failed.getString("datacenterId"));
        JSONObject error = api("UpgradeErrorLogService", "updateId", updateId).getJSONArray("data").getJSONObject(0);
        assertEquals("失败", error.getString("status"));
        assertTrue(error.getString("details").contains("mcLogDetail.html?taskid="), error.toJSONString());
        JSONObject state = api("UpgradestateService", "taskid", failed.getLongValue("logId"), "log", true)
                .getJSONObject("data");
        // status 0 marks the failed task, and log true asks for its log text, which names the SQL
        // file that failed.
        assertEquals("0", state.getString("status"));
        assertTrue(state.getString("logs").contains("sql执行错误，错误信息：sys/001.sql"), state.toJSONString());
        // The DM update log for this cluster, data center and product gives the error type and a
        // key message that names the missing table.
        JSONObject dmLog = api("GetDmUpdateLogsService", "envNumber", "c_upf", "datacenterId", dc,
                "productNumber", "cosmic_t1").getJSONObject("data").getJSONArray("updateLog").getJSONObject(0);
        assertEquals("sql执行错误", dmLog.getString("errorType"));
        assertTrue(dmLog.getString("crux").contains("t_upf_none"), dmLog.toJSONString());
        assertTrue(api("EnvUpdateLogService", "updateId", updateId, "processCode", "datacentersUpdate")
                .getJSONArray("data").toJSONString().contains("升级失败"));
    }

    /** 兼容接口：按仓库目录下的 DM 列表升级 */
    static JSONObject upgradeForDm(String cluster, boolean rebuildOnly) throws Exception {
        // UpgradeForDmService takes an HTTP base pathUrl and a comma-separated dmList, with spaces
        // after the commas, instead of a descriptor; both zips are written under dmlist before the
        // call.
        Path dir = Upgrades.warehouse.resolve("dmlist");
        write(dir.resolve("a-dm.zip"), zip("sys/a.sql", "CREATE TABLE t_updm_a (fid INT);"));
        write(dir.resolve("b-dm.zip"), zip("sys/b.sql", "CREATE TABLE t_updm_b (fid INT);"));
        JSONObject data = new JSONObject();
        data.put("pathUrl", Upgrades.url() + "dmlist/");
        data.put("dmList", "a-dm.zip, b-dm.zip");
        // dmListIsUpgraded passes rebuildOnly false so both DMs run;
        // failedMetadataRebuildFailsTheUpgrade passes true.
        return waitDone(api("UpgradeForDmService", "number", cluster, "version", "5.0.005", "data", data,
                "rebuildOnly", rebuildOnly));
    }

    @Test
    void dmListIsUpgraded() throws Exception {
        long dc = Upgrades.cluster("c_updm", "t_updm", 1)[0];
        assertEquals("success", upgradeForDm("c_updm", false).getString("stat"));
        assertEquals("t_updm_a,t_updm_b", tables(dc, "t_updm_%"));
        // 升级前后调用的 isv 是补丁的 kingdee，不是版本号
        assertEquals("kingdee|kingdee", tasks(dc, "beforeDeploy").get(0).getJSONObject("params").getString("isv")
                + "|" + tasks(dc, "afterDeploy").get(0).getJSONObject("params").getString("isv"));
        // The version 5.0.005 is recorded under product cosmic_dm_upgrade, since the DM list comes
        // without a product descriptor.
        assertEquals(Collections.singletonMap("cosmic_dm_upgrade", "5.0.005"), VersionRecordService.getMapCurrVersions(dc));
    }

    /** 仅重建元数据：数据中心的库不可用时重建失败，升级失败 */
    @Test
    void failedMetadataRebuildFailsTheUpgrade() throws Exception {
        long dc = Upgrades.cluster("c_upr", "t_upr", 1)[0];
        // Connects to the postgres database because a database cannot be dropped while connected
        // to it; dropping it leaves the data center with no usable database.
        try (Connection c = Upgrades.connect("postgres"); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE " + Upgrades.database(dc));
        }
        assertEquals("failed", upgradeForDm("c_upr", true).getString("stat"));
        // afterDeploy records status 0 and no doDeploy task exists, so the rebuild-only run failed
        // without executing any DM.
        assertEquals("0", tasks(dc, "afterDeploy").get(0).getString("status"));
        assertTrue(tasks(dc, "doDeploy").isEmpty());
    }

    /** 分应用补丁：整体模式在补丁仓库机器上列出目录下的补丁（SSH ls） */
    @Test
    void sepPatchIsUpgraded() throws Exception {
        long dc = Upgrades.cluster("c_upsep", "t_upsep", 1)[0];
        // The patch sits one level below sepwhole, in t2-5.0.006; with pathModel 1 the service
        // lists sepwhole on the warehouse machine to find it.
        Path dir = Upgrades.warehouse.resolve("sepwhole/t2-5.0.006");
        write(dir.resolve("kdpkgs.xml"), kdpkgs("kingdee", "2.0", "cosmic_t2", "5.0.006", "1",
                kdpkg("1", "dm", "t2-dm.zip", "dm")));
        write(dir.resolve("dm/t2-dm.zip"), zip("sys/t2.sql", "CREATE TABLE t_upsep_t2 (fid INT);"));
        // 补丁仓库机器的密码在机器界面改错后登录失败：列目录试 3 次后报错，随后可再升级
        Upgrades.ok(api("EditMachineService", "name", "m_upsep", "ip", "127.0.0.1", "port", TestHost.setting("outside.ssh.port"),
                "username", TestHost.setting("outside.ssh.user"), "password", TestHost.setting("outside.ssh.password")));
        // The inner loadSingle finds the machine's id by its name; the outer one loads the full
        // entity by that id so it can be changed and saved.
        DynamicObject wrong = BusinessDataServiceHelper.loadSingle(BusinessDataServiceHelper.loadSingle("mc_machine_entity",
                "id", new QFilter[]{new QFilter("name", "=", "m_upsep")}).getLong("id"), "mc_machine_entity");
        wrong.set("loginpassword", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{wrong});
        // patchWarehouseMachine returns the earlier setting, which is kept in machine and restored
        // right after the refused call.
        String machine = Upgrades.patchWarehouseMachine(wrong.getString("id"));
        // The one-minute limit covers the three login attempts, so a hanging SSH connection fails
        // the test instead of blocking it.
        JSONObject refused = assertTimeoutPreemptively(Duration.ofMinutes(1), () -> api("SepUpgradeService",
                "envNum", "c_upsep", "pathModel", 1, "patchPaths", Collections.singletonList("sepwhole")));
        Upgrades.patchWarehouseMachine(machine);
        assertTrue(refused.getString("description").contains("访问失败"), refused.toJSONString());
        JSONObject st = waitDone(api("SepUpgradeService", "envNum", "c_upsep", "pathModel", 1,
                "patchPaths", Collections.singletonList("sepwhole")));
        // The second run succeeds with the setting restored, and its status marks it as a
        // separate-app upgrade with sep true.
        assertEquals("success|true", st.getString("stat") + "|" + st.getString("sep"));
        assertEquals("t_upsep_t2", tables(dc, "t_upsep_%"));
        assertEquals(Collections.singletonMap("cosmic_t2", "5.0.006"), VersionRecordService.getMapCurrVersions(dc));
    }

    /** 含 jar 与静态资源的补丁：应用仓库（SSH 上 wget）、热部署（deployJar）、静态资源（SCP 上传后解压） */
    @Test
    void jarsAndStaticResourcesAreDeployed() throws Exception {
        long dc = Upgrades.cluster("c_upjar", "t_upjar", 1)[0];
        Path dir = Upgrades.warehouse.resolve("jar-latest");
        // isv t3isv, one jar package and one staticResource package; the staticResource element
        // points at the latter through resource 2.
        write(dir.resolve("kdpkgs.xml"), kdpkgs("t3isv", "1.0", "cosmic_t3", "5.0.007", "1",
                kdpkg("1", "jar", "t3-app.jar", "jar") + kdpkg("2", "staticResource", "t3-static.zip", "static")
                        + "<staticResource ver=\"5.0.007\" resource=\"2\"/>"));
        write(dir.resolve("jar/t3-app.jar"), zip("t3/App.class", "jar"));
        write(dir.resolve("static/t3-static.zip"), zip("t3/index.html", "<html>t3</html>"));
        // MC 的补丁仓库机器未配置：升级即失败并告知原因，随后可再升级
        String machine = Upgrades.patchWarehouseMachine("");
        JSONObject refused = api("UpgradeService", "number", "c_upjar", "patchName", "jar-latest");
        Upgrades.patchWarehouseMachine(machine);
        assertTrue(refused.getString("description").contains("补丁仓库机器信息未配置。"), refused.toJSONString());
        // Passing mc.upgrade.jarhotswap true in executeUnitMap requests the jarHotSwap step, which
        // then appears between appstoreUpdate and staticResourse.
        JSONObject st = waitDone(api("UpgradeService", "number", "c_upjar", "patchName", "jar-latest",
                "executeUnitMap", Collections.singletonMap("mc.upgrade.jarhotswap", true)));
        assertEquals("success", st.getString("stat"), st.toJSONString());
        assertEquals("[appstoreUpdate, jarHotSwap, staticResourse]", st.getJSONArray("info").stream()
                .map(i -> ((JSONObject) i).getString("processCode")).collect(Collectors.toList()).toString());
        // The app store step puts the jar under c_upjar/appstore/biz in the HTTP server's
        // directory.
        assertTrue(Files.isRegularFile(OutsideServers.getHttp().getDir().resolve("c_upjar/appstore/biz/t3-app.jar")));
        List<JSONObject> swaps = tasks(dc, "deployJar");
        // Two deployJar calls are expected in this order: deploy first, then init.
        assertEquals("deploy|init", swaps.get(0).getJSONObject("params").getString("opType") + "|"
                + swaps.get(1).getJSONObject("params").getString("opType"));
        assertTrue(swaps.get(0).getString("logs").contains("/c_upjar/appstore/biz/t3-app.jar"), swaps.toString());
        Path statics = OutsideServers.getSsh().getDir().resolve("c_upjar/static/t3/index.html");
        assertEquals("<html>t3</html>", new String(Files.readAllBytes(statics), StandardCharsets.UTF_8));
    }

    /** 含 jar 的补丁并要求重启：容器集群经 Cosmic monitor 滚动重启，金蝶云集群经 GPaaS 重启服务，再确认苍穹在线 */
    @Test
    void restartGoesThroughMonitorAndGpaas() throws Exception {
        // Three clusters: c_uprm restarts through CosmicMonitor, c_uprg through Gpaas, and c_uprx
        // has a monitor that belongs to another cluster.
        Upgrades.cluster("c_uprm", "t_uprm", 1);
        Upgrades.cluster("c_uprg", "t_uprg", 1);
        Upgrades.cluster("c_uprx", "t_uprx", 1);
        Path dir = Upgrades.warehouse.resolve("restart-latest");
        write(dir.resolve("kdpkgs.xml"), kdpkgs("kingdee", "1.0", "cosmic_t4", "5.0.008", "1",
                kdpkg("1", "jar", "t4-app.zip", "jar")));
        write(dir.resolve("jar/t4-app.zip"), zip("t4/App.class", "jar"));
        String http = "http://127.0.0.1:" + TestHost.setting("outside.http.port") + "/";
        String appstore = http + "c_uprm/appstore";
        Path stands = OutsideServers.getHttp().getDir();
        // 应用分离：只重启库中含本次 jar 的应用
        String instance = "{\"instanceId\":\"%s\",\"appName\":\"%s\",\"clusterName\":\"c_uprm\",\"startTimestamp\":1,"
                + "\"properties\":{\"isRunningInsideContainer\":\"true\",\"appSplit\":\"true\",\"APPSTORE_URL\":\""
                + appstore + "\",\"BIZLIBS\":\"%s\"}}";
        // Both instances belong to one monitor. i1 runs cosmic with this patch's t4-app.zip in
        // BIZLIBS, while i2 runs fi with other libraries, so only cosmic should be chosen for
        // restart.
        String instances = "{\"username\":\"admin\",\"password\":\"Mon@1234\",\"instances\":["
                + String.format(instance, "i1", "cosmic", "t4-app.zip") + "," + String.format(instance, "i2", "fi", "fi.zip") + "]}";
        write(stands.resolve("monitor/m_uprm.json"), instances);
        // c_uprx 配置的 monitor 属于别的集群：重启阶段失败，不发重启请求
        write(stands.resolve("monitor/m_uprx.json"), instances.replace("\"clusterName\":\"c_uprm\"", "\"clusterName\":\"c_other\""));
        // 集群界面的 monitor 只填地址、用户、密码（间隔、重试次数取默认）
        for (String c : new String[]{"c_uprm", "c_uprx"}) {
            JSONObject open = new JSONObject();
            open.put("formId", "mc_environment_entity");
            open.put("pkId", EnvironmentService.getEnvironmentId(c));
            String form = Pages.open(TestHost.ADMIN, open).getString("pageId");
            String monitorPage = Pages.child(Pages.event(TestHost.ADMIN, form, "type", "click", "key", "monitorconfig"),
                    "monitor_config");
            // c.substring(2) drops the c_ prefix, so c_uprm points at monitor/m_uprm, the file
            // written above.
            for (String[] kv : new String[][]{{"url", http + "monitor/m_" + c.substring(2)}, {"username", "admin"}, {"pass", "Mon@1234"}}) {
                Pages.event(TestHost.ADMIN, monitorPage, "type", "setValue", "key", kv[0], "value", kv[1]);
            }
            // Confirms the monitor dialog, then saves the cluster form from its main toolbar and
            // expects the save message.
            Pages.event(TestHost.ADMIN, monitorPage, "type", "click", "key", "btnok");
            assertTrue(Pages.messages(Pages.event(TestHost.ADMIN, form, "type", "itemClick", "key", "tbmain", "item", "bar_save"))
                    .contains("保存成功"));
        }
        // App list for project p_uprg and cluster name k_uprg: cosmic-web has the same
        // APPSTORE_URL, cluster c_uprg and BIZLIBS t4-app.
        write(stands.resolve("gpaas/p_uprg/k_uprg.json"), "{\"apps\":[{\"name\":\"cosmic-web\",\"status\":\"2\",\"envs\":"
                + "{\"env\":[{\"k\":\"APPSTORE_URL\",\"v\":\"" + appstore + "\"},{\"k\":\"clusterName\",\"v\":\"c_uprg\"},"
                + "{\"k\":\"BIZLIBS\",\"v\":\"t4-app\"}]}}]}");
        // Marks c_uprg as a cloud cluster with region, project, cluster name and API credentials,
        // so its restart takes the Gpaas route; null means no statement parameters.
        DB.execute(DBRoute.base, "UPDATE T_MC_ENVIRONMENT SET FISUSEKDCLOUD = '1', FREGION = 'gz', FPID = 'p_uprg',"
                + " FCNAME = 'k_uprg', FXCONSOLEUKEY = 'uk', FXAPICLIENTID = 'cid', FXAPICLIENTSECRET = 's'"
                + " WHERE FNUMBER = 'c_uprg'", null);
        // Both upgrades are started before either is awaited, so the two may run at the same time.
        JSONObject monitor = api("UpgradeService", "number", "c_uprm", "patchName", "restart-latest", "isRestartEnv", true);
        JSONObject gpaas = api("UpgradeService", "number", "c_uprg", "patchName", "restart-latest", "isRestartEnv", true);
        for (JSONObject st : new JSONObject[]{waitDone(monitor), waitDone(gpaas)}) {
            assertEquals("success", st.getString("stat"), st.toJSONString());
            assertEquals("[appstoreUpdate, appsRestart]", st.getJSONArray("info").stream()
                    .map(i -> ((JSONObject) i).getString("processCode")).collect(Collectors.toList()).toString());
        }
        // Only cosmic was chosen for restart, matching the instance whose BIZLIBS contains this
        // patch's jar.
        assertEquals("[\"cosmic\"]", CosmicMonitor.restarts("m_uprm").get(0).getJSONArray("selectAppNames").toString());
        assertEquals("[cosmic-web]", Gpaas.calls("serviceRestart").stream().filter(c -> "p_uprg".equals(c.get("pid")))
                .map(c -> c.get("sname")).collect(Collectors.toList()).toString());
        // c_uprx is started only after the other two finish; its monitor lists c_other instances,
        // so the upgrade fails and m_uprx receives no restart request.
        assertEquals("failed", waitDone(api("UpgradeService", "number", "c_uprx", "patchName", "restart-latest",
                "isRestartEnv", true)).getString("stat"));
        assertTrue(CosmicMonitor.restarts("m_uprx").isEmpty());
    }
}
