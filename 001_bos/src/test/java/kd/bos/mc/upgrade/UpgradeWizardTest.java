/*
 * Drives the cluster list's upgrade wizard page by page: patch choice, options, then validation or
 * the upgrade. wizardAtOptions opens the wizard, selects a whole patch by path and moves to the
 * options step. Later steps reuse the wizard page id and look up each step's child page by form
 * id. One test runs validation with Redis and MQ left unconfigured and exports the report. The
 * other selects the split patch, turns validation off and upgrades both data centres.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.Pages;
import kd.bos.mc.TestHost;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

/**
 * 集群列表的升级向导：选补丁（整包、分应用）、升级选项、升级前校验（结果与引出）或跳过校验、升级
 */
class UpgradeWizardTest {

    /**
     * Clicks a control on the page and returns the messages of the answer, which callers pass on
     * as assertion text.
     */
    static String click(String page, String key) throws Exception {
        return Pages.messages(Pages.event(ADMIN, page, "type", "click", "key", key));
    }

    /** 打开向导，选仓库路径为 path 的整包补丁，进入升级选项，返回向导页 */
    static String wizardAtOptions(String cluster, String path) throws Exception {
        String list = Upgrades.clusterList(cluster);
        // The upgrade operation on the selected cluster row opens the wizard, whose first step is
        // the patch page.
        String wizard = Pages.child(Pages.event(ADMIN, list, "type", "operation", "key", "upgrade"), "mc_upgrade");
        String patch = Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_patch");
        JSONArray rows = Pages.state(ADMIN, patch).getJSONObject("values").getJSONArray("whole_entity");
        for (int i = 0; i < rows.size(); i++) {
            // Whole patches are matched by whole_path; if no row matches, the wizard moves on with
            // nothing selected.
            if (path.equals(rows.getJSONObject(i).getString("whole_path"))) {
                Pages.event(ADMIN, patch, "type", "select", "key", "whole_entity", "rows", new int[]{i});
            }
        }
        click(wizard, "btn_next");
        return wizard;
    }

    /** 升级前校验：各检查项的结果显示在校验页，引出 xlsx */
    @Test
    void checksBeforeTheUpgradeShowTheirResultsAndExport() throws Exception {
        Upgrades.cluster("c_val", "t_val", 1);
        Upgrades.wholeAndSepPatches();
        String wizard = wizardAtOptions("c_val", "ierpV1.x-latest");
        // With the default options, validation is on, so this second next leads to the validation
        // task page rather than the upgrade.
        click(wizard, "btn_next");
        String task = Pages.child(Pages.state(ADMIN, wizard), "mc_validate_task");
        click(wizard, "btn_validate");
        String progress = Pages.child(Pages.state(ADMIN, task), "mc_validate_progress");
        // Polls at most 120 times, one second apart, while the progress bar still reports started,
        // then closes the progress page.
        for (int i = 0; i < 120 && Pages.event(ADMIN, progress, "type", "progress").getJSONObject("controls")
                .getJSONObject("progress_bar").getBooleanValue("started"); i++) {
            Thread.sleep(1000);
        }
        Pages.event(ADMIN, progress, "type", "close");
        // 集群未配置 Redis、MQ：这两项失败，其余检查通过；校验失败时不能下一步
        JSONObject values = Pages.state(ADMIN, task).getJSONObject("values");
        Map<String, String> states = new HashMap<>();
        for (Object o : values.getJSONArray("validate_detail")) {
            JSONObject row = (JSONObject) o;
            states.put(row.getString("typenumber"), row.getString("state") + "|" + row.getString("description_tag"));
        }
        // A with an empty description marks a passed check, and B marks a failed one, as with
        // component_redis_connect.
        assertEquals("A|", states.get("sky_service"));
        assertEquals("A|", states.get("machine_appstore"));
        assertEquals("B|redis连接失败：Redis连接配置为空", states.get("component_redis_connect"));
        assertEquals("B", values.getString("status"));
        JSONObject s = Pages.event(ADMIN, wizard, "type", "click", "key", "btn_export");
        // The wizard state returned by the export click shows next hidden, because validation
        // failed.
        assertFalse(s.getJSONObject("visible").getBooleanValue("btn_next"));
        String url = Pages.state(ADMIN, task).getJSONArray("downloads").getString(0);
        try (XSSFWorkbook book = new XSSFWorkbook(new URL(TestHost.url() + "/" + url).openStream())) {
            assertEquals("升级校验报告", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            // The sheet has three rows besides one per check item; with N items it has N + 3
            // physical rows.
            assertEquals(3 + states.size(), book.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    @Test
    void wizardUpgradesTheClusterWithASepPatch() throws Exception {
        long[] dcs = Upgrades.cluster("c_wiz", "t_wiz", 2);
        Upgrades.wholeAndSepPatches();
        String list = Upgrades.clusterList("c_wiz");
        String wizard = Pages.child(Pages.event(ADMIN, list, "type", "operation", "key", "upgrade"), "mc_upgrade");
        String patch = Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_patch");
        JSONObject values = Pages.state(ADMIN, patch).getJSONObject("values");
        assertTrue(values.getJSONArray("whole_entity").toJSONString().contains("\"whole_path\":\"ierpV1.x-latest\""));
        // The split-patch table lists the product from sepReleaseList, so row 0 is the one
        // selected on the split tab.
        assertEquals("cosmic_t2", values.getJSONArray("sep_entity").getJSONObject(0).getString("sep_number"));

        // The split tab is opened before selecting, so the upgrade uses the split patch, not a
        // whole patch.
        Pages.event(ADMIN, patch, "type", "tab", "key", "tab", "item", "tab_sep_patch");
        Pages.event(ADMIN, patch, "type", "select", "key", "sep_entity", "rows", new int[]{0});
        click(wizard, "btn_next");
        String option = Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_option");
        Pages.event(ADMIN, option, "type", "setValue", "key", "validate_before_upgrade", "value", false);
        Pages.event(ADMIN, option, "type", "setValue", "key", "upgrade_appstore", "value", false);
        Pages.event(ADMIN, option, "type", "setValue", "key", "upgrade_static_resource", "value", false);
        // Validation, app store and static-resource upgrades are turned off and cluster_restart is
        // set to "0" before next, so next starts the upgrade at once.
        Pages.event(ADMIN, option, "type", "setValue", "key", "cluster_restart", "value", "0");
        String msg = click(wizard, "btn_next");
        JSONObject detail = Pages.state(ADMIN, Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_detail"));
        long updateId = detail.getJSONObject("customParams").getLongValue("updateId");
        assertEquals("success", UpgradeApiTest.waitDone(updateId).getString("stat"), msg);
        // Each data centre of the cluster must have the table made by the split patch's DM script.
        for (long dc : dcs) {
            assertEquals("t_sep_done", UpgradeApiTest.tables(dc, "t_sep_%"));
        }
    }
}
