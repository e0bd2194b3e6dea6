/*
 * Takes a blue/green cluster pair through its life cycle. The blue cluster is flagged for
 * blue/green and saved. The list's editgreencluster opens an unsaved copy, and the blue form's
 * green panel turns the page into a new cluster c32g that is saved and linked. Blue configuration
 * is then synced to green, and the pair is toggled from the form and back from the list. A tenant
 * and a data centre with two sys.meta rows, one per colour, are made first, so the toggle's effect
 * on the tenant's cluster and on the rows' bluegreen flag can be checked.
 */
package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 蓝绿集群：在蓝集群界面建绿集群并配对，同步蓝集群配置，切换与切回
 */
class BlueGreenTest {

    /**
     * Loads the stored record each time, so every call sees changes saved through pages.
     */
    private static DynamicObject cluster(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mc_environment_entity");
    }

    /**
     * Returns the event's messages array as JSON text for substring checks.
     */
    private static String messages(String pageId, Object... event) throws Exception {
        return TestHost.event(pageId, event).getJSONArray("messages").toJSONString();
    }

    @Test
    void greenClusterIsMadePairedSyncedAndToggled() throws Exception {
        long blue = EnvironmentFormTest.saveNewCluster("c32");
        DynamicObject tenant = TestHost.newRow("mc_tenants", "billno", "t32", "name", "租户32", "cluster", blue);
        DynamicObject dc = TestHost.newRow("mc_datacenter_entity", "number", "d32", "name", "数据中心32",
                "tenantid", tenant.getLong("id"), "enable", "1");
        // metaA is the row with bluegreen false; after the toggle it is expected to be true.
        DynamicObject metaA = TestHost.newRow("mc_datacenter_db_entity", "datacenterid", dc.getLong("id"), "dbid", "sys.meta",
                "bluegreen", false);
        TestHost.newRow("mc_datacenter_db_entity", "datacenterid", dc.getLong("id"), "dbid", "sys.meta", "bluegreen", true);

        Map<String, Object> open = new HashMap<>();
        open.put("formId", "mc_environment_entity");
        open.put("pkId", blue);
        String page = TestHost.post(TestHost.ADMIN, "/form/open", open).getJSONObject("state").getString("pageId");
        TestHost.event(page, "type", "setValue", "key", "bgcluster", "value", true);
        assertTrue(messages(page, "type", "itemClick", "key", "tbmain", "item", "bar_save").contains("保存成功"));

        String list = EnvironmentListTest.openList();
        EnvironmentListTest.select(list, "c32");
        JSONObject copy = TestHost.event(list, "type", "itemClick", "key", "toolbarap", "item", "editgreencluster")
                .getJSONArray("children").getJSONObject(0);
        JSONObject copyState = TestHost.post(TestHost.ADMIN, "/form/state?pageId=" + copy.getString("pageId"), open)
                .getJSONObject("state");
        // The copy page carries the blue id as originalPkId, isgreencluster true and id 0, so it
        // is not yet a saved record.
        assertEquals(blue, copyState.getJSONObject("customParams").getLongValue("originalPkId"));
        assertTrue(copyState.getJSONObject("values").getBooleanValue("isgreencluster"));
        assertEquals(0L, copyState.getJSONObject("values").getLongValue("id"));

        // Clicking pnl_green switches the blue page itself into green mode. A new number and
        // ZooKeeper root then make the save create c32g rather than overwrite the blue cluster.
        TestHost.event(page, "type", "click", "key", "pnl_green");
        assertTrue(TestHost.post(TestHost.ADMIN, "/form/state?pageId=" + page, open).getJSONObject("state")
                .getJSONObject("values").getBooleanValue("isgreencluster"));
        TestHost.event(page, "type", "setValue", "key", "number", "value", "c32g");
        TestHost.event(page, "type", "setValue", "key", "zkrootpath", "value", "/c32g");
        assertTrue(messages(page, "type", "itemClick", "key", "tbmain", "item", "bar_save").contains("保存成功"));
        long green = EnvironmentListTest.idOf("c32g");
        // After that save the blue record's greencluster refers to c32g.
        assertEquals(green, cluster(blue).getDynamicObject("greencluster").getLong("id"));

        DynamicObject blueData = cluster(blue);
        // The first config entry is changed directly in storage, so syncblueconfigs has a new
        // value to copy to green.
        blueData.getDynamicObjectCollection("entryentity").get(0).set("value", "http://127.0.0.1:8032/ierp");
        SaveServiceHelper.save(new DynamicObject[]{blueData});
        assertTrue(messages(page, "type", "itemClick", "key", "tbmain", "item", "syncblueconfigs").contains("同步配置成功。"));
        assertEquals("http://127.0.0.1:8032/ierp",
                cluster(green).getDynamicObjectCollection("entryentity").get(0).getString("value"));

        // A fresh page on the blue cluster runs the toggle, which takes effect only after the
        // "Yes" confirmation.
        String bluePage = TestHost.post(TestHost.ADMIN, "/form/open", open).getJSONObject("state").getString("pageId");
        TestHost.event(bluePage, "type", "itemClick", "key", "tbmain", "item", "bar_bg_cluster_toggle");
        assertTrue(messages(bluePage, "type", "confirm", "result", "Yes").contains("蓝绿集群切换成功。"));
        // After the toggle the tenant's cluster is green and blue's isgreencluster is true.
        assertEquals(green, QueryServiceHelper.queryOne("mc_tenants", "cluster",
                new QFilter[]{new QFilter("id", "=", tenant.getLong("id"))}).getLong("cluster"));
        assertTrue(cluster(blue).getBoolean("isgreencluster"));
        assertTrue(BusinessDataServiceHelper.loadSingle(metaA.getLong("id"), "mc_datacenter_db_entity").getBoolean("bluegreen"));

        list = EnvironmentListTest.openList();
        EnvironmentListTest.select(list, "c32g");
        // Toggling back from the list with c32g selected returns the tenant to blue and clears
        // isgreencluster.
        EnvironmentListTest.click(list, "bgclustertoggle");
        assertTrue(messages(list, "type", "confirm", "result", "Yes").contains("蓝绿集群切换成功。"));
        assertEquals(blue, QueryServiceHelper.queryOne("mc_tenants", "cluster",
                new QFilter[]{new QFilter("id", "=", tenant.getLong("id"))}).getLong("cluster"));
        assertFalse(cluster(blue).getBoolean("isgreencluster"));
    }
}
