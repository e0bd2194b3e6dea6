/*
 * Drives the tenant form's add-data-centre dialog end to end through TestHost events. A template
 * made through the API fills the sub-database grid, and a PostgreSQL connection is checked against
 * databases that do not exist yet. The databases are then created, a work circle and an OLAP
 * source are picked, and the save is checked in stored rows, in the new databases and on reopening
 * the saved data centre. The steps must run in this order: template and connection before the
 * check, successful creation before the save. The finally block drops both databases whatever the
 * outcome.
 */
package kd.bos.mc.datacenter;

import static kd.bos.mc.tenant.TenantFormTest.api;
import static kd.bos.mc.tenant.TenantFormTest.child;
import static kd.bos.mc.tenant.TenantFormTest.cluster;
import static kd.bos.mc.tenant.TenantFormTest.messages;
import static kd.bos.mc.tenant.TenantFormTest.open;
import static kd.bos.mc.tenant.TenantFormTest.pg;
import static kd.bos.mc.tenant.TenantFormTest.pgConnection;
import static kd.bos.mc.tenant.TenantFormTest.progress;
import static kd.bos.mc.tenant.TenantFormTest.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.outside.MserviceDataSource;
import kd.bos.host.outside.Yunzhijia;
import kd.bos.mc.TestHost;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 租户界面新增数据中心：模板填分库、连接检测、建库、云之家工作圈、OLAP 推送、保存后再打开
 */
class DataCenterDialogTest {

    @Test
    void dataCentreIsFilledFromTemplateCheckedBuiltAndSaved() throws Exception {
        // An eight-character random suffix makes the code unique per run, and the database names
        // are built from it as code plus "_meta" and "_sys".
        String code = "dc_dd_" + UUID.randomUUID().toString().substring(0, 8);
        cluster("c_dd");
        api("CreateTenantService", "tenantId", "t_dd", "enterpriseName", "数据中心租户", "envNum", "c_dd");
        long conn = pgConnection("pg_dd");
        // A LinkedHashMap sends dbinfo with the meta database first and the system database
        // second.
        Map<String, String> dbs = new LinkedHashMap<>();
        dbs.put("元数据库", "sys.meta");
        dbs.put("系统库", "sys");
        api("EditDbCenterTemplateService", "number", "tpl_dd", "operation", "new", "name", "数据中心模板", "dbinfo", dbs);
        // The template's id is read back because the F7 tree selects nodes by id, not by number.
        long tpl = QueryServiceHelper.queryOne("mc_datacenter_db_rule", "id", new QFilter[]{new QFilter("number", "=", "tpl_dd")}).getLong("id");
        long tenant = QueryServiceHelper.queryOne("mc_tenants", "id", new QFilter[]{new QFilter("billno", "=", "t_dd")}).getLong("id");

        Map<String, Object> open = new HashMap<>();
        open.put("formId", "mc_tenants");
        open.put("pkId", tenant);
        String page = TestHost.post(TestHost.ADMIN, "/form/open", open).getJSONObject("state").getString("pageId");
        // child gives the page id of the dialog that clicking label_add opens, and all later
        // dialog events go to that id.
        String dialog = child(TestHost.event(page, "type", "click", "key", "label_add"));
        TestHost.event(dialog, "type", "setValue", "key", "code", "value", code);
        TestHost.event(dialog, "type", "setValue", "key", "dbcentername", "value", "表单数据中心");
        TestHost.event(dialog, "type", "setValue", "key", "adminphone", "value", "13800138000");
        String f7 = child(TestHost.event(dialog, "type", "click", "key", "dbrule"));
        // The new template is a node under root "0" in the F7 tree, and btnok confirms it as the
        // dialog's rule.
        TestHost.event(f7, "type", "treeNode", "key", "treeview", "parentNodeId", "0", "nodeId", String.valueOf(tpl));
        TestHost.event(f7, "type", "click", "key", "btnok");
        // Choosing the connection for row 0 fills each template database's dbinstance, expected
        // here as code_meta then code_sys.
        JSONObject s = TestHost.event(dialog, "type", "f7", "key", "dbsource", "row", 0, "ids", new long[]{conn});
        assertEquals("[" + code + "_meta, " + code + "_sys]", s.getJSONObject("values").getJSONArray("entryentity")
                .stream().map(r -> ((JSONObject) r).getString("dbinstance")).collect(Collectors.toList()).toString());
        // checked returns the first state in which no connection check is running, so the status
        // and report below are final.
        s = checked(dialog);
        // 库尚未建：检测报告库不存在
        assertEquals("1", s.getJSONObject("values").getJSONArray("entryentity").getJSONObject(1).getString("status"));
        assertTrue(s.getJSONObject("values").getJSONArray("entryentity").getJSONObject(1).getString("report").contains("does not exist"));

        // 建库脚本目录（平台安装目录下的 db/ierp，宿主启动时建，此处无脚本）
        Files.createDirectories(Paths.get(SqlHelper.getSqlDir()));
        // Clicking createdb only raises a confirmation, and creation runs on the "Yes" sent next.
        // Its progress page must close, and messages(s) becomes the failure text.
        TestHost.event(dialog, "type", "click", "key", "createdb");
        try {
            s = progress(child(TestHost.event(dialog, "type", "confirm", "callBackId", "createdb", "result", "Yes")));
            assertTrue(s.getBooleanValue("closed"), messages(s));
            // string_agg with ORDER BY makes the result independent of creation order, and the
            // LIKE prefix matches only this run's databases.
            assertEquals(code + "_meta," + code + "_sys", pg("postgres", "SELECT string_agg(datname, ',' ORDER BY datname)"
                    + " FROM pg_database WHERE datname LIKE '" + code + "%'"));

            // 新建云之家工作圈，OLAP 数据源推送到集群；保存后同步数据中心
            TestHost.event(dialog, "type", "setValue", "key", "yunzhijiagroup", "value", "2");
            TestHost.event(dialog, "type", "setValue", "key", "choicegroup", "value", "3");
            TestHost.event(dialog, "type", "setValue", "key", "companynamec", "value", "工作圈" + code);
            TestHost.event(dialog, "type", "setValue", "key", "yzjaccount", "value", "13800138000");
            // OLAP 服务经其页面新增两个，选第二个
            long olap = 0;
            // Two OLAP entries are saved, on ports 9000 and 9001. olap keeps the id of the last
            // one, so the later port check shows the dialog used the picked entry.
            for (String port : new String[]{"9000", "9001"}) {
                String olapPage = open(Collections.singletonMap("formId", "mc_olap_entity")).getString("pageId");
                for (String[] kv : new String[][]{{"number", "olap_dd" + port}, {"name", "OLAP" + port}, {"ip", "127.0.0.1"},
                        {"port", port}, {"username", "olap"}, {"password", "Olap@123"}}) {
                    TestHost.event(olapPage, "type", "setValue", "key", kv[0], "value", kv[1]);
                }
                // The save operation returns the new record's id in its values.
                olap = TestHost.event(olapPage, "type", "operation", "key", "save").getJSONObject("values").getLongValue("id");
            }
            TestHost.event(dialog, "type", "f7", "key", "olap", "ids", new long[]{olap});
            TestHost.event(dialog, "type", "click", "key", "btnok");
            // Saving also asks for confirmation and shows a progress page. After that page closes,
            // the dialog itself must be closed and the tenant page must show the success message.
            s = progress(child(TestHost.event(dialog, "type", "confirm", "callBackId", "btnok", "result", "Yes")));
            assertTrue(s.getBooleanValue("closed"), messages(s));
            assertTrue(state(dialog).getBooleanValue("closed"));
            assertTrue(messages(state(page)).contains("创建数据中心成功，请重新发布集群。"), messages(state(page)));

            DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "id,hasynchronized",
                    new QFilter[]{new QFilter("number", "=", code)});
            // hasynchronized equals "1" once the data centre has been synchronised after the save.
            assertEquals("1", dc.getString("hasynchronized"));
            // One db-entity row is stored per template sub-database, two here.
            assertEquals(2, QueryServiceHelper.query("mc_datacenter_db_entity", "id",
                    new QFilter[]{new QFilter("datacenterid", "=", dc.getLong("id"))}).size());
            String eid = QueryServiceHelper.queryOne("mc_yzjcompany_entity", "eid",
                    new QFilter[]{new QFilter("datacenterid", "=", dc.getLong("id"))}).getString("eid");
            assertEquals("工作圈" + code, Yunzhijia.company(eid).getString("companyname"));
            // The work circle's eid is written into the new _sys database's T_MC_DCINFO under key
            // yzj.eid.
            assertEquals(eid, pg(code + "_sys", "SELECT FVALUE FROM T_MC_DCINFO WHERE FKEY = 'yzj.eid'"));
            // The OLAP source for tenant t_dd and this data centre must carry the picked entry's
            // port, 9001.
            assertEquals("9001", MserviceDataSource.get(MserviceDataSource.OLAP, "t_dd", dc.getString("id")).getString("port"));

            // 再打开：显示已存的数据中心
            JSONObject v = checked(child(TestHost.event(page, "type", "rowDoubleClick", "key", "entryentity", "row", 0)))
                    .getJSONObject("values");
            // 新建的工作圈转为注册信息，带其名称（再保存不被拦下）
            assertEquals(code + "|" + eid + "|工作圈" + code + "|" + code + "_sys|" + code + "_meta", v.getString("code")
                    + "|" + v.getString("eid") + "|" + v.getString("companyname")
                    + "|" + v.getJSONArray("entryentity").getJSONObject(0).getString("dbinstance")
                    + "|" + v.getJSONArray("entryentitya").getJSONObject(0).getString("dbinstancea"));
        } finally {
            // Dropping in finally means a failed assertion leaves no databases behind.
            for (String db : new String[]{"_meta", "_sys"}) {
                pg("postgres", "DROP DATABASE IF EXISTS " + code + db);
            }
        }
    }

    /** 等分库连接检测结束 */
    private static JSONObject checked(String dialog) throws Exception {
        // Polls up to 100 times with 200 ms pauses, roughly 20 seconds. It returns the first state
        // whose checkdbprogress control is not started, and otherwise fails with an
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            JSONObject s = TestHost.event(dialog, "type", "progress");
            if (!s.getJSONObject("controls").getJSONObject("checkdbprogress").getBooleanValue("started")) {
                return s;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("分库检测未结束");
    }
}
