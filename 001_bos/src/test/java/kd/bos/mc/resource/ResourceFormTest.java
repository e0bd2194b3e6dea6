/*
 * Tests the ZooKeeper resource form and the ES service form, reading results from the page state,
 * the database and the audit log table. The ZooKeeper test creates a cluster through the
 * `EditCluster` API. It saves a resource, rejecting a root path without a leading slash, then
 * links the cluster to it with direct SQL. A second save must copy the new address and root path
 * into the cluster, and an unreachable address is refused on save. The ES test tries the
 * connection with a wrong and then the right password, saves, and checks that only an encoded
 * password is stored. It then shows a delete refused while a data centre references the service
 * and accepted once the reference is cleared. Both tests end by comparing the audit operation
 * names.
 */
package kd.bos.mc.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * ZooKeeper 资源（校验、连接测试、同步到集群）与 ES 服务（测试、保存、引用时不可删除），审计日志
 */
class ResourceFormTest {

    /** 该数据的审计日志操作名，按时间先后 */
    private static String audit(String entity, String billNo) {
        // Joins the operation names with a ';' after each, ordered by date and then id so two
        // entries at the same time keep a fixed order. For example, one add and one modify give
        // "新增;修改;", and no rows give "".
        return DB.query(DBRoute.base, "SELECT FOPNAME FROM T_MC_AUDIT_LOG WHERE FBIZOBJNUMBER = ? AND FMODIFYBILLNO = ?"
                + " ORDER BY FOPDATE, FID", new Object[]{entity, billNo}, rs -> {
                    StringBuilder sb = new StringBuilder();
                    while (rs.next()) {
                        sb.append(rs.getString(1)).append(';');
                    }
                    return sb.toString();
                });
    }

    /**
     * Returns the text of the last message, which is where the outcome of the latest event sits.
     * With no messages the index is -1 and the call fails.
     */
    private static String lastMessage(JSONObject state) {
        JSONArray ms = state.getJSONArray("messages");
        return ms.getJSONObject(ms.size() - 1).getString("message");
    }

    /**
     * Opens a form by id as admin and returns only the page id.
     */
    private static String open(String formId) throws Exception {
        return TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", formId))
                .getJSONObject("state").getString("pageId");
    }

    @Test
    void zookeeperIsCheckedSavedAndCopiedIntoItsClusters() throws Exception {
        TestHost.url();
        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", "c_zk");
        p.put("clusterName", "ZK集群");
        p.put("zkUrl", "127.0.0.1:2181");
        p.put("serviceUrl", "http://127.0.0.1:8080/ierp");
        p.put("description", "zk");
        // An `errorcode` of 100 is the value this API returns on success here; the cluster "c_zk"
        // is needed for the copy check below.
        assertEquals(100, TestHost.api("EditCluster", p).getIntValue("errorcode"));

        String pageId = open("mc_zookeeper_entity");
        TestHost.event(pageId, "type", "setValue", "key", "number", "value", "zk1");
        TestHost.event(pageId, "type", "setValue", "key", "name", "value", "资源ZK");
        TestHost.event(pageId, "type", "setValue", "key", "url", "value", OutsideServers.getZooKeeperAddress());
        TestHost.event(pageId, "type", "setValue", "key", "rootpath", "value", "zkroot");
        // A root path without a leading slash is refused before any connection attempt, with the
        // message quoting the required "/".
        assertEquals("根目录必须以\"/\"开头", lastMessage(TestHost.event(pageId, "type", "operation", "key", "save")));
        TestHost.event(pageId, "type", "setValue", "key", "rootpath", "value", "/zkroot/");
        JSONObject s = TestHost.event(pageId, "type", "operation", "key", "save");
        assertEquals("保存成功", lastMessage(s));
        // The saved resource id is read from the page values, and the cluster is pointed at it by
        // direct SQL so the next save has a cluster to propagate to.
        long zkId = s.getJSONObject("values").getLongValue("id");
        DB.execute(DBRoute.base, "UPDATE T_MC_ENVIRONMENT SET FZOOKEEPER = ? WHERE FNUMBER = 'c_zk'", new Object[]{zkId});

        TestHost.event(pageId, "type", "setValue", "key", "rootpath", "value", "/zkroot2");
        assertEquals("保存成功", lastMessage(TestHost.event(pageId, "type", "operation", "key", "save")));
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "zkurl,zkrootpath",
                new QFilter[]{new QFilter("number", "=", "c_zk")});
        // After the second save the cluster's ZooKeeper address and root path must join to the
        // resource's address plus "/zkroot2". The earlier trailing-slash value "/zkroot/" is not
        // part of this check.
        assertEquals(OutsideServers.getZooKeeperAddress() + "/zkroot2", env.getString("zkurl") + env.getString("zkrootpath"));
        // Three saves were attempted, but only the two successful ones are logged: the first as an
        // add and the second as a modify. The refused one leaves no entry.
        assertEquals("新增;修改;", audit("mc_zookeeper_entity", "zk1"));

        TestHost.event(pageId, "type", "setValue", "key", "url", "value", "127.0.0.1:1");
        // The address is changed to a loopback port with nothing expected on it, so saving must
        // fail the connection check with the address or availability message.
        assertEquals("连接失败，zk地址格式有误或zk集群不可用", lastMessage(TestHost.event(pageId, "type", "operation", "key", "save")));
    }

    @Test
    void esServiceIsTestedSavedAndDeletedUnlessInUse() throws Exception {
        String pageId = open("mc_eslog_entity");
        TestHost.event(pageId, "type", "setValue", "key", "number", "value", "es1");
        TestHost.event(pageId, "type", "setValue", "key", "urls", "value", "127.0.0.1:" + TestHost.setting("outside.es.port"));
        TestHost.event(pageId, "type", "setValue", "key", "schema", "value", "http");
        TestHost.event(pageId, "type", "setValue", "key", "username", "value", TestHost.setting("outside.es.user"));
        TestHost.event(pageId, "type", "setValue", "key", "displaypassword", "value", "wrong");
        // The test-connection item reports a generic failure for a wrong password and points at
        // the operation log rather than returning the cause.
        assertEquals("连接失败，详情请查看操作日志。",
                lastMessage(TestHost.event(pageId, "type", "itemClick", "key", "tbmain", "item", "bar_test")));
        String password = TestHost.setting("outside.es.password");
        TestHost.event(pageId, "type", "setValue", "key", "displaypassword", "value", password);
        // With the right password the success message must contain the server version read from
        // the host settings.
        assertEquals("连接成功。当前ES服务版本：" + TestHost.setting("outside.es.version") + "。",
                lastMessage(TestHost.event(pageId, "type", "itemClick", "key", "tbmain", "item", "bar_test")));
        assertEquals("保存成功", lastMessage(TestHost.event(pageId, "type", "operation", "key", "save")));
        // 库中只有加密后的密码
        String row = DB.query(DBRoute.base, "SELECT * FROM T_MC_ESLOG WHERE FNUMBER = 'es1'", null, rs -> {
            rs.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                sb.append(rs.getMetaData().getColumnName(i)).append('=').append(rs.getString(i)).append(';');
            }
            return sb.toString();
        });
        assertFalse(row.contains(password), row);
        DynamicObject es = QueryServiceHelper.queryOne("mc_eslog_entity", "id,password", new QFilter[]{new QFilter("number", "=", "es1")});
        assertNotEquals(password, es.getString("password"));
        // The entity's password field is the encoded form, and `Encrypters.decode` must give back
        // the original value.
        assertEquals(password, Encrypters.decode(es.getString("password")));

        // A data centre pointing at the ES service by id makes the service referenced, which is
        // what the first delete attempt must be refused for.
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("number", "dc_es");
        dc.set("name", "ES数据中心");
        dc.set("escluster", es.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{dc});
        JSONObject list = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("billFormId", "mc_eslog_entity"))
                .getJSONObject("state");
        String listId = list.getString("pageId");
        JSONArray rows = list.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        int index = 0;
        // Searches the list rows for es1. If it is missing, the index runs past the end and
        // `getJSONObject` fails.
        while (!"es1".equals(rows.getJSONObject(index).getString("number"))) {
            index++;
        }
        TestHost.event(listId, "type", "select", "rows", new int[]{index});
        // Two rounds of delete plus confirm. The first must be refused with a detail naming the
        // referencing data centre, after which the reference is zeroed by direct SQL. The second
        // must then succeed.
        for (int i = 0; i < 2; i++) {
            TestHost.event(listId, "type", "itemClick", "key", "toolbarap", "item", "tbldel");
            JSONObject s = TestHost.event(listId, "type", "confirm", "callBackId", "tbldel", "result", "Yes");
            JSONObject m = s.getJSONArray("messages").getJSONObject(s.getJSONArray("messages").size() - 1);
            if (i == 0) {
                assertEquals("部分ES服务已被引用，无法删除。", m.getString("message"));
                assertTrue(m.getString("detail").contains("数据中心[ES数据中心]ES集群"), m.getString("detail"));
                assertTrue(QueryServiceHelper.exists("mc_eslog_entity", new QFilter[]{new QFilter("number", "=", "es1")}));
                DB.execute(DBRoute.base, "UPDATE T_MC_DATACENTER SET FESCLUSTER = 0 WHERE FID = ?", new Object[]{dc.getPkValue()});
            } else {
                assertTrue(m.getString("message").contains("删除成功"), m.getString("message"));
            }
        }
        assertFalse(QueryServiceHelper.exists("mc_eslog_entity", new QFilter[]{new QFilter("number", "=", "es1")}));
        // The refused delete is not logged, so the trail holds only the add and the final delete.
        assertEquals("新增;删除;", audit("mc_eslog_entity", "es1"));
    }
}
