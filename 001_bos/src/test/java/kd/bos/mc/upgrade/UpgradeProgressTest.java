/*
 * Checks the pages that follow a started upgrade: the progress page with its restart prompt, step
 * table, data-centre card, DM log and log pages, and the upgrade history. The first test starts an
 * upgrade of the ierpV1.x-jar patch through the wizard with validation off. It polls until the
 * restart confirm appears, answers it, waits for the upgrade to finish and then reads each child
 * page. The second test starts an upgrade through the UpgradeService interface and opens it from
 * the history list.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.mc.Pages;
import kd.bos.mc.TestHost;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * 升级进度页（步骤、数据中心卡片、DM 日志、日志页面，手动重启的提示）与升级历史
 */
class UpgradeProgressTest {

    static String page(String url) throws Exception {
        // Fetches a page served by the test host, relative to its root URL, and reads it as UTF-8;
        // the stream is closed even if reading fails.
        try (InputStream in = new URL(TestHost.url() + "/" + url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    void progressPromptsTheRestartAndShowsStepsCardsAndLogs() throws Exception {
        long dc = Upgrades.cluster("c_pro", "t_pro", 1)[0];
        Upgrades.wholeAndSepPatches();
        String wizard = UpgradeWizardTest.wizardAtOptions("c_pro", "ierpV1.x-jar");
        String option = Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_option");
        Pages.event(ADMIN, option, "type", "setValue", "key", "validate_before_upgrade", "value", false);
        UpgradeWizardTest.click(wizard, "btn_next");
        String detail = Pages.child(Pages.state(ADMIN, wizard), "mc_upgrade_detail");
        // The detail page carries the upgrade id in its custom parameters; waitDone uses it to
        // wait for the result.
        long updateId = Pages.state(ADMIN, detail).getJSONObject("customParams").getLongValue("updateId");
        // 进度条轮询到手动重启环节时提示重启，用户确认后继续升级
        JSONObject s = Pages.state(ADMIN, detail);
        // Waits at most 120 one-second rounds for a confirm to appear; each round sends a progress
        // event and keeps its state, so s holds the latest answer.
        for (int i = 0; i < 120 && s.getJSONArray("confirms").isEmpty(); i++) {
            Thread.sleep(1000);
            s = Pages.event(ADMIN, detail, "type", "progress");
        }
        // The first character of the joined messages is dropped before the text is compared.
        assertEquals("请手动重启苍穹服务[c_pro名](mservice、web及mservice-qing)后点击'确定'。", Pages.messages(s).substring(1));
        // Even a Cancel answer lets the upgrade go on, as the success check on the next line
        // requires.
        Pages.event(ADMIN, detail, "type", "confirm", "result", "Cancel");
        assertEquals("success", UpgradeApiTest.waitDone(updateId).getString("stat"));
        s = Pages.event(ADMIN, detail, "type", "progress");
        assertEquals("升级完毕", s.getJSONObject("controls").getJSONObject("lbl_desc").getString("text"));

        JSONObject steps = Pages.state(ADMIN, Pages.child(s, "mc_upgrade_step_table"));
        assertEquals("100%", steps.getJSONObject("controls").getJSONObject("lbl_progress").getString("text"));
        String card = Pages.child(s, "mc_upgrade_dc_card");
        JSONObject row = Pages.state(ADMIN, card).getJSONObject("values").getJSONArray("dc_entry").getJSONObject(0);
        // dcid and state are joined so one assertion checks both that the row is this data centre
        // and that it succeeded.
        assertEquals(String.valueOf(dc) + "|success", row.getString("dcid") + "|" + row.getString("state"));
        // Clicking the data-centre name in row 0 opens the DM log page for that data centre.
        String dmLog = Pages.child(Pages.event(ADMIN, card, "type", "hyperlink", "key", "dc_entry", "field", "dc_name",
                "row", 0), "mc_upgrade_dc_log");
        JSONObject log = Pages.state(ADMIN, dmLog).getJSONObject("controls");
        assertEquals("成功", log.getJSONObject("lbl_status").getString("text"));
        // t4-dm.zip is the DM package of the ierpV1.x-jar patch written by wholeAndSepPatches.
        assertEquals("t4-dm.zip", log.getJSONObject("dm_logs").getJSONArray("rows").getJSONObject(0).getString("scriptname"));

        // 日志页面：步骤表的链接与 DM 日志，由页面调用的接口回答
        String link = steps.getJSONObject("controls").getJSONObject("link_detail").getString("url");
        // The log pages are static HTML; the test only checks that each page names the service it
        // calls.
        assertTrue(page(link).contains("EnvUpdateLogService"), link);
        assertTrue(page("mcLogTable.html?updateId=" + updateId + "&processCode=datacentersUpdate")
                .contains("DataCenterStatusService"));
    }

    @Test
    void historyListsTheUpgradeAndShowsItsDetail() throws Exception {
        Upgrades.cluster("c_his", "t_his", 1);
        Upgrades.wholeAndSepPatches();
        // The upgrade is started by the interface, and waitDone's answer gives its id, so the
        // history can be checked against it.
        long updateId = UpgradeApiTest.waitDone(Upgrades.api("UpgradeService", "number", "c_his")).getLongValue("updateId");
        String list = Upgrades.clusterList("c_his");
        String history = Pages.child(Pages.event(ADMIN, list, "type", "itemClick", "key", "toolbarap", "item", "upgradelog"),
                "mc_upgrade_history");
        // 嵌入的普通升级列表打开即有此次升级（结果 1：成功）
        JSONObject row = Pages.rows(Pages.state(ADMIN, history), "normal_list").getJSONObject(0);
        // Joining id, cluster name and result checks all three at once; the result 1 stands for
        // success.
        assertEquals(updateId + "|c_his名|1", row.getString("id") + "|" + row.getString("envname") + "|"
                + row.getString("result"));
        String detail = Pages.child(Pages.event(ADMIN, history, "type", "hyperlink", "key", "normal_list",
                "field", "result", "row", 0), "mc_upgrade_detail");
        JSONObject s = Pages.state(ADMIN, detail);
        assertEquals("升级成功", s.getJSONObject("controls").getJSONObject("lbl_state").getString("text"));
        assertEquals("success", Pages.state(ADMIN, Pages.child(s, "mc_upgrade_dc_card")).getJSONObject("values")
                .getJSONArray("dc_entry").getJSONObject(0).getString("state"));
    }
}
