/*
 * Checks that the guard form builds its address from the chosen cluster, tenant and data center,
 * then closes. The cluster is saved through EnvironmentFormTest, its domain.contextUrl entry is
 * overwritten with a template and saved again, and tenant and data center rows are made with
 * TestHost.newRow before the form opens. The form is then filled with a user and three F7 choices
 * and confirmed.
 */
package kd.bos.mc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.TestHost;
import kd.bos.mc.environment.EnvironmentFormTest;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 苍穹守护：选集群、租户、数据中心，确定后打开守护地址
 */
class CosmicGuardTest {

    @Test
    void confirmOpensTheGuardOfTheChosenTenantAndDataCenter() throws Exception {
        long cluster = EnvironmentFormTest.saveNewCluster("c29");
        DynamicObject env = BusinessDataServiceHelper.loadSingle(cluster, "mc_environment_entity");
        // Only the entry whose confproperty number is domain.contextUrl is changed; without such
        // an entry the template is never stored.
        for (DynamicObject conf : env.getDynamicObjectCollection("entryentity")) {
            if ("domain.contextUrl".equals(conf.getDynamicObject("confproperty").getString("number"))) {
                conf.set("value", "http://127.0.0.1:8029/ierp/{tenantCode}/");
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{env});
        // The tenant's billno "t29" is the value expected in place of {tenantCode}.
        DynamicObject tenant = TestHost.newRow("mc_tenants", "billno", "t29", "name", "租户29", "cluster", cluster);
        DynamicObject dc = TestHost.newRow("mc_datacenter_entity", "number", "d29", "name", "数据中心29",
                "tenantid", tenant.getLong("id"), "enable", "1");

        String pageId = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "mc_cosmic_guard"))
                .getJSONObject("state").getString("pageId");
        TestHost.event(pageId, "type", "setValue", "key", "user", "value", "13800000029");
        TestHost.event(pageId, "type", "f7", "key", "cluster", "ids", Collections.singletonList(cluster));
        TestHost.event(pageId, "type", "f7", "key", "tenant", "ids", Collections.singletonList(tenant.getLong("id")));
        TestHost.event(pageId, "type", "f7", "key", "datacenter", "ids", Collections.singletonList(dc.getLong("id")));
        JSONObject state = TestHost.event(pageId, "type", "click", "key", "btnok");
        assertEquals("http://127.0.0.1:8029/ierp/t29?appNumber=kded_cosmic_guard&userId=13800000029&accountId="
                + dc.getLong("id"), state.getJSONArray("urls").getString(0));
        assertTrue(state.getBooleanValue("closed"));
    }
}
