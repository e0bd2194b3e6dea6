/*
 * Runs the data-center database APIs against a local PostgreSQL reached through the outside.pg
 * settings: reporting which databases exist, running the asynchronous build task, and syncing a
 * data center into its sys database. Setup takes a connection id from
 * DbConnectionApiTest.pgConnection and creates a uniquely numbered template with keys sys and
 * t8fi. newDc gives each data center its own cluster and tenant and records its two expected
 * database names, so the @AfterAll hook drops them whether or not a test built them.
 */
package kd.bos.mc.api.service;

import static kd.bos.mc.api.service.ClusterApiTest.newCluster;
import static kd.bos.mc.api.service.ClusterApiTest.newTenant;
import static kd.bos.mc.api.service.DataCenterApiTest.api;
import static kd.bos.mc.api.service.DbConnectionApiTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.SqlHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 数据中心的分库在本机 PostgreSQL 上：查库状态、建库任务、同步数据中心到系统库
 */
class DataCenterDbApiTest {

    /** 测试在 PostgreSQL 中建的库，结束时删除 */
    private static final List<String> DATABASES = new ArrayList<>();
    /**
     * Connection id from setup, used both as DBConnectionId and to get an SqlHelper.
     */
    private static long conn;
    private static long template;

    /** 连本机 PostgreSQL 的连接；模板含系统库(sys)与一个业务库 */
    @BeforeAll
    static void connectionAndTemplate() throws Exception {
        conn = DbConnectionApiTest.pgConnection();
        api("EditDbKeyService", "key", "sys", "name", "系统库");
        api("EditDbKeyService", "key", "t8fi", "name", "财务库");
        Map<String, String> dbs = new HashMap<>();
        dbs.put("sys", "sys");
        dbs.put("fi", "t8fi");
        String number = unique("tpl_");
        api("EditDbCenterTemplateService", "number", number, "operation", "new", "name", "建库模板", "dbinfo", dbs);
        template = DataCenterApiTest.templateId(number);
    }

    /** 直接在 PostgreSQL 中执行（建库、删库） */
    private static void pg(String sql) throws Exception {
        // Connects to the postgres database, so a database being dropped is never the connected
        // one; connection and statement close after each call.
        String url = "jdbc:postgresql://127.0.0.1:" + TestHost.setting("outside.pg.port") + "/postgres";
        try (Connection c = DriverManager.getConnection(url, TestHost.setting("outside.pg.user"),
                TestHost.setting("outside.pg.password")); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        for (String db : DATABASES) {
            // IF EXISTS skips names that were registered but never created, and WITH (FORCE) ends
            // open sessions before dropping.
            pg("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
        }
    }

    /** 新数据中心（编码唯一），其两个分库实例 <编码>_sys、<编码>_t8fi 登记为测试后删除 */
    private static long newDc(String number) throws Exception {
        // The cluster number, cluster name, tenant number and tenant name are all <number>_c.
        String cluster = number + "_c";
        newCluster(cluster, cluster);
        newTenant(cluster, cluster);
        // Registered before the data center is created, so cleanup covers them even if a later
        // step fails.
        DATABASES.add(number + "_sys");
        DATABASES.add(number + "_t8fi");
        return api("CreateDataCenterService", "tenantId", cluster, "dataCenterNum", number, "dataCenterName", number,
                "adminPhone", "13800000000", "templateId", template, "DBConnectionId", conn, "isDefault", true)
                .getJSONObject("data").getLongValue("centerId");
    }

    private static Map<String, Boolean> status(long dc) throws Exception {
        // TreeMap orders the _sys instance before _t8fi in the string that the tests compare.
        Map<String, Boolean> rs = new TreeMap<>();
        for (Object o : api("GetDBStatus", "dcId", dc).getJSONArray("data")) {
            rs.put(((JSONObject) o).getString("dbInstance"), ((JSONObject) o).getBoolean("status"));
        }
        return rs;
    }

    @Test
    void dbStatusTellsWhichDatabasesExist() throws Exception {
        String number = unique("dcs");
        long dc = newDc(number);
        // Only the sys database is created by hand, so the status shows true for it and false for
        // t8fi.
        pg("CREATE DATABASE " + number + "_sys");
        assertEquals("{" + number + "_sys=true, " + number + "_t8fi=false}", status(dc).toString());
        assertEquals("数据[dcId=1]在实体[mc_datacenter_entity]中不存在", api("GetDBStatus", "dcId", 1).getString("description"));
    }

    /** 提交建库任务，等其执行结束，返回其结果 */
    private static JSONObject build(long dc) throws Exception {
        // Polls up to 600 times at 100 ms, about 60 seconds, until status is "2" or "3", the
        // success and failure values asserted below; if neither comes, the last polled reply is
        // returned.
        long task = api("ExecuteDataBaseService", "dataCenterId", dc).getJSONObject("data").getLongValue("taskId");
        JSONObject result = null;
        for (int i = 0; i < 600; i++) {
            result = api("GetExecuteDBResultService", "taskId", task).getJSONObject("data");
            if ("2".equals(result.getString("status")) || "3".equals(result.getString("status"))) {
                break;
            }
            Thread.sleep(100);
        }
        return result;
    }

    @Test
    void buildTaskCreatesTheDatabases() throws Exception {
        String number = unique("dcb");
        long dc = newDc(number);
        JSONObject result = build(dc);
        assertEquals("2|建库成功", result.getString("status") + "|" + result.getString("logs"));
        assertTrue(result.getString("detail").contains("新建数据库[" + number + "_t8fi]成功"), result.getString("detail"));
        assertEquals("{" + number + "_sys=true, " + number + "_t8fi=true}", status(dc).toString());
        assertEquals("数据[dataCenterId=1]在实体[mc_datacenter_entity]中不存在",
                api("ExecuteDataBaseService", "dataCenterId", 1).getString("description"));

        // 分库的数据库连接已不存在：任务失败，日志说明原因
        long other = newDc(unique("dcf"));
        // Points every database of the second data center at connection id 1, and the task then
        // fails with the missing-data-source log matched below.
        DB.execute(DBRoute.base, "UPDATE T_MC_DATACENTER_DB SET FDBSOURCE = 1 WHERE FDATACENTERID = ?", new Object[]{other});
        result = build(other);
        assertEquals("3", result.getString("status"));
        assertTrue(result.getString("logs").matches("建库失败：数据库\\[dcf\\w+\\]的数据源不存在"), result.getString("logs"));
    }

    @Test
    void syncWritesTheDataCenterIntoItsSysDatabase() throws Exception {
        String number = unique("dcy");
        long dc = newDc(number);
        // Only sys exists, so a sync without enable is refused.
        pg("CREATE DATABASE " + number + "_sys");
        assertEquals("该编号[" + dc + "]数据中心下的所有分库未全部完成创建，不允许同步。",
                api("SyncDataCenterService", "dataCenterId", dc).getString("description"));

        // The same request with enable true is accepted while t8fi still does not exist.
        assertEquals(100, api("SyncDataCenterService", "dataCenterId", dc, "enable", true).getIntValue("errorcode"));
        assertTrue(DataCenterService.hasSynchronized(dc));
        // The T_MC_DCINFO rows are read straight from the data center's sys database through the
        // connection's SqlHelper.
        SqlHelper helper = DbExecHelper.getSqlHelper(conn);
        Map<String, String> info = new TreeMap<>();
        try (Connection c = helper.getConnection(number + "_sys");
             ResultSet r = c.createStatement().executeQuery("SELECT FKEY, FVALUE FROM T_MC_DCINFO")) {
            while (r.next()) {
                info.put(r.getString(1), r.getString(2));
            }
        }
        assertEquals(number + "|" + dc + "|" + "13800000000", info.get("number") + "|" + info.get("id") + "|"
                + info.get("adminphone"));

        // 同步后可启用、发布，登录信息接口列出其分库
        assertEquals(100, api("EditDbCenterStatus", "dcId", dc, "status", true).getIntValue("errorcode"));
        // Publishes the tenant without a dcId and does not check the reply; the listing below then
        // shows both instances, sys and t8fi.
        api("PublishTenantService", "tenantId", number + "_c");
        assertEquals(2, api("GetDataCenterInfoService", "tenantId", number + "_c").getJSONArray("data").getJSONObject(0)
                .getJSONArray("instancelist").size());
    }
}
