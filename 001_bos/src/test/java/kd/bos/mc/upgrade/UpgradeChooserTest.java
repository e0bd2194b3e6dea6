package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.Pages;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * J44：集群列表的按数据中心升级：选数据中心、选仓库中的整包补丁，升级所选数据中心
 */
class UpgradeChooserTest {

    @Test
    void chosenDataCentreIsUpgradedWithTheWholePatch() throws Exception {
        long[] dcs = Upgrades.cluster("c_cho", "t_cho", 2);
        Upgrades.wholeAndSepPatches();
        long env = QueryServiceHelper.queryOne("mc_environment_entity", "id",
                new QFilter[]{new QFilter("number", "=", "c_cho")}).getLong("id");
        // 集群的升级选项：默认选项，升级前不校验
        DynamicObject option = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_option");
        option.set("envid", env);
        option.set("config_tag", BusinessDataServiceHelper.loadSingle(1559560200514451456L, "mc_upgrade_option")
                .getString("config_tag").replace("\"validate_before_upgrade\":true", "\"validate_before_upgrade\":false"));
        SaveServiceHelper.save(new DynamicObject[]{option});

        String list = Upgrades.clusterList("c_cho");
        String optional = Pages.child(Pages.event(ADMIN, list, "type", "itemClick", "key", "toolbarap",
                "item", "upgrade_datacenter"), "mc_upgrade_optional");
        Pages.event(ADMIN, optional, "type", "f7", "key", "datacenters", "ids", Collections.singletonList(dcs[1]));
        Pages.event(ADMIN, optional, "type", "setValue", "key", "radiogroupfield", "value", "2");
        String choice = Pages.child(Pages.event(ADMIN, optional, "type", "itemClick", "key", "toolbarap",
                "item", "doupdate"), "mc_update_choice");
        JSONArray patches = Pages.state(ADMIN, choice).getJSONObject("values").getJSONArray("entryentity");
        for (int i = 0; i < patches.size(); i++) {
            if ("ierpV1.x-latest".equals(patches.getJSONObject(i).getString("path"))) {
                Pages.event(ADMIN, choice, "type", "select", "key", "entryentity", "rows", new int[]{i});
            }
        }
        JSONObject s = Pages.event(ADMIN, choice, "type", "itemClick", "key", "toolbarap", "item", "update");
        JSONObject detail = Pages.state(ADMIN, Pages.child(s, "mc_upgradedetail"));
        long updateId = detail.getJSONObject("customParams").getLongValue("updateId");
        assertEquals("success", UpgradeApiTest.waitDone(updateId).getString("stat"), Pages.messages(s));
        assertEquals(env, QueryServiceHelper.queryOne("mc_upgrade_status", "envid",
                new QFilter[]{new QFilter("id", "=", updateId)}).getLong("envid"));
        assertEquals("t_up_done", UpgradeApiTest.tables(dcs[1], "t_up_%"));
        assertNull(UpgradeApiTest.tables(dcs[0], "t_up_%"));
    }
}
