/*
 * Walks a tenant through its form: create, add and default a language, sync languages to the
 * cluster's ZooKeeper, sync a data centre twice into a real PostgreSQL database, set business ES
 * entries, and move the data centre to another tenant. The public static helpers build the
 * fixtures (cluster, PostgreSQL connection, raw SQL) and wrap the form endpoints: open, state,
 * latest child, messages, and waiting on a progress page. Most steps open a child page from an
 * event, act on it by the id `child` returns, then assert on the parent's messages, ZooKeeper data
 * or stored rows. The data centre's system database is created before the syncs and dropped in
 * `finally`.
 */
package kd.bos.mc.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 租户界面新建租户（默认语种、创建时间）、加语种设默认并同步到集群 ZooKeeper、数据中心同步两次、业务ES、迁移到其他租户
 */
public class TenantFormTest {

    /**
     * Builds the parameter map from alternating keys and values, e.g. ("name", "x", "type", "y")
     * gives two entries. An odd count fails on `kv[i + 1]`, and a non-String key fails the cast.
     */
    public static JSONObject api(String api, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return TestHost.api(api, p);
    }

    /** 集群：ZooKeeper 为测试的 ZooKeeper，mservice 为替身 */
    public static long cluster(String number) throws Exception {
        TestHost.url();
        // The ZooKeeper address gets "/" plus the cluster number, so each cluster's data sits
        // under its own path on the shared test server. The service URL points at the host's HTTP
        // port.
        api("EditCluster", "operation", "new", "clusterNumber", number, "clusterName", number + "集群",
                "zkUrl", OutsideServers.getZooKeeperAddress() + "/" + number,
                "serviceUrl", "http://127.0.0.1:" + TestHost.setting("outside.http.port") + "/ierp", "description", "test");
        return EnvironmentService.getEnvironmentId(number);
    }

    /** PostgreSQL 数据库连接（CreateDbConnectionService） */
    public static long pgConnection(String name) throws Exception {
        // Returns the new connection's id from the response's "data" object; the port setting is
        // parsed to an int before sending.
        return api("CreateDbConnectionService", "name", name, "type", "postgresql", "ip", "127.0.0.1",
                "port", Integer.parseInt(TestHost.setting("outside.pg.port")), "username", TestHost.setting("outside.pg.user"),
                "password", TestHost.setting("outside.pg.password"), "instancename", "postgres")
                .getJSONObject("data").getLongValue("id");
    }

    /** 在 PostgreSQL 的库中执行（建、删测试库），查询时答首行首列 */
    public static String pg(String db, String sql) throws Exception {
        // Opens a fresh JDBC connection to the named database on each call and closes it with the
        // statement. `execute` returns false for statements without a result set, such as CREATE
        // or DROP, so those give null. A query gives the first column of its first row, or null
        // when there are no rows.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + TestHost.setting("outside.pg.port")
                + "/" + db, TestHost.setting("outside.pg.user"), TestHost.setting("outside.pg.password"));
             Statement st = c.createStatement()) {
            if (!st.execute(sql)) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static JSONObject open(Map<String, Object> params) throws Exception {
        return TestHost.post(TestHost.ADMIN, "/form/open", params).getJSONObject("state");
    }

    public static JSONObject state(String pageId) throws Exception {
        // Fetches the current state of an already open page without sending any event.
        return TestHost.post(TestHost.ADMIN, "/form/state", Collections.singletonMap("pageId", pageId)).getJSONObject("state");
    }

    /** 最近打开的子页面 */
    public static String child(JSONObject state) {
        // Takes the last entry of "children" as the most recently opened page; with no children
        // the index is -1 and the call fails.
        JSONArray kids = state.getJSONArray("children");
        return kids.getJSONObject(kids.size() - 1).getString("pageId");
    }

    public static String messages(JSONObject state) {
        // Returns all messages as JSON text, used both for substring checks and as the assertion's
        // failure text.
        return state.getJSONArray("messages").toJSONString();
    }

    /** 等进度界面（建库、同步）执行完并关闭 */
    public static JSONObject progress(String pageId) throws Exception {
        // Polls up to 300 times at 200 ms, about one minute. It stops on the first state that is
        // closed or carries any message, so the caller must tell success (closed) from failure
        // (messages).
        for (int i = 0; i < 300; i++) {
            JSONObject s = TestHost.event(pageId, "type", "progress");
            if (s.getBooleanValue("closed") || s.getJSONArray("messages").size() > 0) {
                return s;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("进度界面未结束：" + pageId);
    }

    @Test
    void tenantIsSavedWithLanguagesAndItsDataCentreIsSyncedAndMoved() throws Exception {
        // Eight characters of a random UUID make the data centre code, and so the PostgreSQL
        // database name, unique per run. A leftover database from an earlier run therefore cannot
        // collide.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        long env = cluster("c_tf");
        String page = open(Collections.singletonMap("formId", "mc_tenants")).getString("pageId");
        TestHost.event(page, "type", "setValue", "key", "billno", "value", "t_tf");
        TestHost.event(page, "type", "setValue", "key", "name", "value", "租户表单");
        TestHost.event(page, "type", "setValue", "key", "cluster", "value", env);
        TestHost.event(page, "type", "setValue", "key", "timezone", "value", 1);
        JSONObject s = TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "bar_save");
        assertTrue(messages(s).contains("保存成功"), messages(s));
        DynamicObject t = QueryServiceHelper.queryOne("mc_tenants", "id,language.number,createtime",
                new QFilter[]{new QFilter("billno", "=", "t_tf")});
        // No language was chosen on the form, so the saved tenant must carry the default "zh_CN"
        // and a filled creation time.
        assertEquals("zh_CN", t.getString("language.number"));
        assertNotNull(t.getDate("createtime"));

        // 加语种 en_US，设为默认，保存后同步到集群 ZooKeeper
        String f7 = child(TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "addLanguage"));
        // The add-language F7 must list "en_US" as its first row, and that row is the one
        // selected.
        assertEquals("en_US", state(f7).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows")
                .getJSONObject(0).getString("number"));
        TestHost.event(f7, "type", "select", "rows", new int[]{0});
        TestHost.event(f7, "type", "click", "key", "btnok");
        // Row 1 of the language entry is the newly added language. It is made default and saved
        // before syncing, so the sync publishes both languages.
        TestHost.event(page, "type", "select", "key", "languageentry", "rows", new int[]{1});
        TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "setDefault");
        TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "bar_save");
        s = TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "syncToDataCenter");
        assertTrue(messages(s).contains("所有数据中心同步语言成功。"), messages(s));
        // The whole "i18n.language" value is compared, so the language order and the empty account
        // list are both part of the expected result.
        assertEquals("[{\"accountId\":[],\"operate\":\"create\",\"tenantId\":\"t_tf\",\"language\":[\"zh_CN\",\"en_US\"]}]",
                new DefaultZookeeperSender(env).getCommonPropData("i18n.language"));

        // 数据中心（EditDbCenterTemplateService / CreateDataCenterService）的系统库在 PostgreSQL 中；同步两次，再迁移到另一租户
        String dcCode = "dc_tf_" + suffix;
        // The template maps one database role to the suffix "sys"; the data centre's system
        // database is therefore named with its code plus "_sys", matching the database created
        // below.
        api("EditDbCenterTemplateService", "number", "tpl_tf", "operation", "new", "name", "租户表单模板",
                "dbinfo", Collections.singletonMap("系统库", "sys"));
        long tpl = QueryServiceHelper.queryOne("mc_datacenter_db_rule", "id", new QFilter[]{new QFilter("number", "=", "tpl_tf")}).getLong("id");
        long dc = api("CreateDataCenterService", "tenantId", "t_tf", "dataCenterNum", dcCode, "dataCenterName", "租户表单数据中心",
                "adminPhone", "13800138000", "templateId", tpl, "DBConnectionId", pgConnection("pg_tf"))
                .getJSONObject("data").getLongValue("centerId");
        // The database is created after the data centre record and before the syncs, inside the
        // scope whose `finally` drops it.
        pg("postgres", "CREATE DATABASE " + dcCode + "_sys");
        try {
            Map<String, Object> open = new HashMap<>();
            open.put("formId", "mc_tenants");
            open.put("pkId", t.getLong("id"));
            page = open(open).getString("pageId");
            // Syncs twice in a row to show a second sync over an already synced database also
            // finishes. Each round reselects entry row 0, confirms, and waits on the progress
            // child, requiring it to close rather than report a message.
            for (int i = 0; i < 2; i++) {
                TestHost.event(page, "type", "select", "key", "entryentity", "rows", new int[]{0});
                TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "sync");
                TestHost.event(page, "type", "confirm", "callBackId", "sync", "result", "Yes");
                s = progress(child(state(page)));
                assertTrue(s.getBooleanValue("closed"), messages(s));
            }
            // The sync writes the data centre code into the system database's info table under the
            // "number" key. The stored record must also be marked as synchronized.
            assertEquals(dcCode, pg(dcCode + "_sys", "SELECT FVALUE FROM T_MC_DCINFO WHERE FKEY = 'number'"));
            assertTrue(QueryServiceHelper.exists("mc_datacenter_entity", new QFilter[]{new QFilter("id", "=", dc),
                    new QFilter("hasynchronized", "=", "1")}));

            // 启用的数据中心的业务ES：两行，缺编码被拒；确定后发布到集群 ZooKeeper，再打开仍是两行
            api("EditDbCenterStatus", "dcId", dc, "status", true);
            String esPage = open(Collections.singletonMap("formId", "mc_eslog_entity")).getString("pageId");
            String esUrls = "127.0.0.1:" + TestHost.setting("outside.es.port");
            // The ES service is filled field by field from key and value pairs and saved. Its new
            // id is then read from the page values for the F7 below.
            for (String[] kv : new String[][]{{"number", "es_tf"}, {"urls", esUrls}, {"schema", "http"},
                    {"username", TestHost.setting("outside.es.user")}, {"displaypassword", TestHost.setting("outside.es.password")}}) {
                TestHost.event(esPage, "type", "setValue", "key", kv[0], "value", kv[1]);
            }
            long es = TestHost.event(esPage, "type", "operation", "key", "save").getJSONObject("values").getLongValue("id");
            TestHost.event(page, "type", "select", "key", "entryentity", "rows", new int[]{0});
            String biz = child(TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "esbiz"));
            // Both new business ES rows point at the same service. Neither has a code yet, so the
            // first confirm must be refused for the first row.
            for (int row = 0; row < 2; row++) {
                TestHost.event(biz, "type", "operation", "key", "newentry");
                TestHost.event(biz, "type", "f7", "key", "es", "row", row, "ids", new long[]{es});
            }
            assertTrue(messages(TestHost.event(biz, "type", "click", "key", "btnok")).contains("第1行，编码不能为空"));
            TestHost.event(biz, "type", "setValue", "key", "number", "value", "biz_a", "row", 0);
            // Only row 0 gets params, so the published list shows params on the first entry and
            // the second is checked by code alone.
            TestHost.event(biz, "type", "setValue", "key", "params", "value", "[{\"shards\":\"1\"}]", "row", 0);
            TestHost.event(biz, "type", "setValue", "key", "number", "value", "biz_b", "row", 1);
            s = TestHost.event(biz, "type", "click", "key", "btnok");
            assertTrue(s.getBooleanValue("closed"), messages(s));
            // The published "es.biz.t_tf.properties" value is a JSON array whose first element
            // carries the data centre id and an "esList" in row order. Each entry takes its urls
            // from the referenced ES service.
            JSONObject published = JSONArray.parseArray(new DefaultZookeeperSender(env).getCommonPropData("es.biz.t_tf.properties"))
                    .getJSONObject(0);
            assertEquals(dc, published.getLongValue("dataCenterId"));
            assertEquals("biz_a|" + esUrls + "|{\"shards\":\"1\"}|biz_b", published.getJSONArray("esList").getJSONObject(0)
                    .getString("number") + "|" + published.getJSONArray("esList").getJSONObject(0).getString("urls") + "|"
                    + published.getJSONArray("esList").getJSONObject(0).getString("params") + "|"
                    + published.getJSONArray("esList").getJSONObject(1).getString("number"));
            TestHost.event(page, "type", "select", "key", "entryentity", "rows", new int[]{0});
            biz = child(TestHost.event(page, "type", "itemClick", "key", "tbmain", "item", "esbiz"));
            // Reopening the dialog must load the two saved rows back, proving they were stored and
            // not just published.
            assertEquals(2, state(biz).getJSONObject("values").getJSONArray("entryentity").size());
            TestHost.event(biz, "type", "close");

            // A second tenant on the same cluster is created through the API to serve as the move
            // target.
            api("CreateTenantService", "tenantId", "t_tf2", "enterpriseName", "迁入租户", "envNum", "c_tf");
            TestHost.event(page, "type", "select", "key", "entryentity", "rows", new int[]{0});
            String picker = child(TestHost.event(page, "type", "click", "key", "buttonmove"));
            JSONArray tenants = state(picker).getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
            int row = 0;
            // Finds the target tenant's row in the picker by "billno"; if it is absent, the index
            // runs past the end and the read fails.
            while (!"t_tf2".equals(tenants.getJSONObject(row).getString("billno"))) {
                row++;
            }
            TestHost.event(picker, "type", "select", "rows", new int[]{row});
            TestHost.event(picker, "type", "click", "key", "btnok");
            s = TestHost.event(page, "type", "confirm", "callBackId", "buttonmove", "result", "Yes");
            assertTrue(messages(s).contains("成功迁移至租户[t_tf2]"), messages(s));
            // After the move, the data centre's tenant id must equal the id shown in the picker
            // row. The source tenant's data centre entry must be empty.
            assertEquals(tenants.getJSONObject(row).getLongValue("id"), QueryServiceHelper.queryOne("mc_datacenter_entity",
                    "tenantid", new QFilter[]{new QFilter("id", "=", dc)}).getLong("tenantid"));
            assertEquals(0, state(page).getJSONObject("values").getJSONArray("entryentity").size());
        } finally {
            // `IF EXISTS` keeps the drop from failing when an earlier step stopped before the
            // database was created.
            pg("postgres", "DROP DATABASE IF EXISTS " + dcCode + "_sys");
        }
    }
}
