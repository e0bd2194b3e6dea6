package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.Pages;

import org.junit.jupiter.api.Test;

/**
 * J45：集群列表的升级向导：选补丁（整包、分应用）、升级选项、跳过校验、升级
 */
class UpgradeWizardTest {

    static String click(String page, String key) throws Exception {
        return Pages.messages(Pages.event(ADMIN, page, "type", "click", "key", key));
    }

    @Test
    void wizardUpgradesTheClusterWithASepPatch() throws Exception {
        long[] dcs = Upgrades.cluster("c_wiz", "t_wiz", 2);
        Upgrades.wholeAndSepPatches();
        String list = Upgrades.clusterList("c_wiz");
        String wizard = Pages.child(Pages.event(ADMIN, list, "type", "operation", "key", "upgrade"), "mc_upgrade");
        String patch = Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_patch");
        JSONObject values = Pages.state(ADMIN, patch).getJSONObject("values");
        assertEquals("ierpV1.x-latest", values.getJSONArray("whole_entity").getJSONObject(0).getString("whole_path"));
        assertEquals("cosmic_t2", values.getJSONArray("sep_entity").getJSONObject(0).getString("sep_number"));

        Pages.event(ADMIN, patch, "type", "tab", "key", "tab", "item", "tab_sep_patch");
        Pages.event(ADMIN, patch, "type", "select", "key", "sep_entity", "rows", new int[]{0});
        click(wizard, "btn_next");
        String option = Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_option");
        Pages.event(ADMIN, option, "type", "setValue", "key", "validate_before_upgrade", "value", false);
        Pages.event(ADMIN, option, "type", "setValue", "key", "upgrade_appstore", "value", false);
        Pages.event(ADMIN, option, "type", "setValue", "key", "upgrade_static_resource", "value", false);
        Pages.event(ADMIN, option, "type", "setValue", "key", "cluster_restart", "value", "0");
        String msg = click(wizard, "btn_next");
        JSONObject detail = Pages.state(ADMIN, Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_detail"));
        long updateId = detail.getJSONObject("customParams").getLongValue("updateId");
        assertEquals("success", UpgradeApiTest.waitDone(updateId).getString("stat"), msg);
        for (long dc : dcs) {
            assertEquals("t_sep_done", UpgradeApiTest.tables(dc, "t_sep_%"));
        }
    }
}
