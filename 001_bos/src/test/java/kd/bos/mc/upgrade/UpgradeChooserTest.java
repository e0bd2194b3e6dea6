/*
 * Drives the cluster list's upgrade-by-data-centre flow through page events, twice on one cluster
 * with two data centres. The helper update walks the list toolbar, the optional page and the patch
 * choice page. It picks one data centre and the ierpV1.x-latest whole patch, then returns the
 * state left by the update click. The first pass uses the default options, so validation runs and
 * fails. The second pass saves a cluster option that skips validation, and only the chosen data
 * centre is upgraded.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.Pages;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 集群列表的按数据中心升级：选数据中心、选仓库中的整包补丁；默认选项先做升级前校验（失败则不能升级），
 * 选项改为不校验后升级所选数据中心
 */
class UpgradeChooserTest {

    /** 集群列表：按数据中心升级，选数据中心与整包补丁，点升级；返回补丁选择页 */
    private static JSONObject update(String list, long dc) throws Exception {
        // Each step works on the child page id that the previous event opened, picked out by form
        // id. The order list, then optional page, then choice page must therefore be kept.
        String optional = Pages.child(Pages.event(ADMIN, list, "type", "itemClick", "key", "toolbarap",
                "item", "upgrade_datacenter"), "mc_upgrade_optional");
        Pages.event(ADMIN, optional, "type", "f7", "key", "datacenters", "ids", Collections.singletonList(dc));
        Pages.event(ADMIN, optional, "type", "setValue", "key", "radiogroupfield", "value", "2");
        String choice = Pages.child(Pages.event(ADMIN, optional, "type", "itemClick", "key", "toolbarap",
                "item", "doupdate"), "mc_update_choice");
        // Rows are matched by warehouse path, not by position; if no row has this path, nothing is
        // selected before the update click.
        JSONArray patches = Pages.state(ADMIN, choice).getJSONObject("values").getJSONArray("entryentity");
        for (int i = 0; i < patches.size(); i++) {
            if ("ierpV1.x-latest".equals(patches.getJSONObject(i).getString("path"))) {
                Pages.event(ADMIN, choice, "type", "select", "key", "entryentity", "rows", new int[]{i});
            }
        }
        return Pages.event(ADMIN, choice, "type", "itemClick", "key", "toolbarap", "item", "update");
    }

    @Test
    void chosenDataCentreIsCheckedThenUpgradedWithTheWholePatch() throws Exception {
        // Two data centres are made so the test can show that only dcs[1] is upgraded while dcs[0]
        // keeps no t_up_ table.
        long[] dcs = Upgrades.cluster("c_cho", "t_cho", 2);
        Upgrades.wholeAndSepPatches();
        long env = QueryServiceHelper.queryOne("mc_environment_entity", "id",
                new QFilter[]{new QFilter("number", "=", "c_cho")}).getLong("id");
        String list = Upgrades.clusterList("c_cho");

        // 默认选项：升级前校验；MC 的补丁仓库机器与集群的 Redis 均未配置，这两项失败，只能重新校验
        String machine = Upgrades.patchWarehouseMachine("");
        // The warehouse machine is blanked just before this call so that the machine_patch check
        // fails during this validation.
        String validate = Pages.child(update(list, dcs[1]), "mc_upgrade_validate");
        String progress = Pages.child(Pages.state(ADMIN, validate), "mc_progress");
        // Polls at most 120 times, about one second apart (roughly two minutes), and stops as soon
        // as the progress page reports closed; each pass sends a progress event, which is the poll
        // itself.
        for (int i = 0; i < 120 && !Pages.event(ADMIN, progress, "type", "progress").getBooleanValue("closed"); i++) {
            Thread.sleep(1000);
        }
        // The original value is written back only after polling, because the check reads the
        // setting while validation runs.
        Upgrades.patchWarehouseMachine(machine);
        JSONObject checked = Pages.state(ADMIN, validate);
        Map<String, String> states = new HashMap<>();
        for (Object o : checked.getJSONObject("values").getJSONArray("detail")) {
            JSONObject row = (JSONObject) o;
            // Joining state and description as "state|description" lets one assertion cover both,
            // e.g. "B|redis..." for a failed check.
            states.put(row.getString("typenumber"), row.getString("state") + "|" + row.getString("description_tag"));
        }
        assertEquals("B|redis连接失败：Redis连接配置为空", states.get("component_redis_connect"));
        assertTrue(states.get("machine_patch").startsWith("B|"), states.get("machine_patch"));
        assertEquals("B", checked.getJSONObject("values").getString("status"));
        assertFalse(checked.getJSONObject("visible").getBooleanValue("next"));
        assertTrue(checked.getJSONObject("visible").getBooleanValue("retry"));
        Pages.event(ADMIN, validate, "type", "close");

        // 集群的升级选项：升级前不校验
        String option = Pages.child(Pages.event(ADMIN, list, "type", "itemClick", "key", "toolbarap", "item", "option"),
                "mc_upgrade_option");
        // Saving this cluster option with validation off is what makes the second update call go
        // straight to the upgrade detail page.
        Pages.event(ADMIN, option, "type", "setValue", "key", "validate_before_upgrade", "value", false);
        Pages.event(ADMIN, option, "type", "click", "key", "btn_save");
        JSONObject s = update(list, dcs[1]);
        JSONObject detail = Pages.state(ADMIN, Pages.child(s, "mc_upgradedetail"));
        long updateId = detail.getJSONObject("customParams").getLongValue("updateId");
        assertEquals("success", UpgradeApiTest.waitDone(updateId).getString("stat"), Pages.messages(s));
        assertEquals(env, QueryServiceHelper.queryOne("mc_upgrade_status", "envid",
                new QFilter[]{new QFilter("id", "=", updateId)}).getLong("envid"));
        // tables answers with the matching table name, or null when there is none, so this pair
        // proves the DM script ran only on the chosen data centre.
        assertEquals("t_up_done", UpgradeApiTest.tables(dcs[1], "t_up_%"));
        assertNull(UpgradeApiTest.tables(dcs[0], "t_up_%"));
    }
}
