/*
 * Runs the MC self-upgrade from the About page. The cosmic_mc version is read before the tests and
 * written back after them, because the upgrade's DM changes it. The test points the app store and
 * static resource settings at machine m_up and at warehouse folders. It then uploads a patch zip
 * holding a jar and a DM, and checks that it is unpacked into mc-self-upgrade and described. After
 * starting the upgrade, it polls the progress page until a restart confirm appears. Answering
 * Cancel lets the upgrade finish in the same process, and the DM then creates T_MC_SELF50.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static kd.bos.mc.upgrade.Upgrades.kdpkg;
import static kd.bos.mc.upgrade.Upgrades.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.Pages;
import kd.bos.mc.TestHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 关于页面的 MC 自升级：上传 MC 补丁到补丁仓库，显示补丁信息，升级 MC：更新 MC 的应用仓库，
 * 提示重启管理中心，再经 MQDeployService 在 MC 自身的库上执行 DM
 */
class SelfUpgradeFormTest {

    private static String mcVersion;

    /** 自升级的 DM 改动 MC 的版本，结束后复原 */
    @BeforeAll
    static void keepMcVersion() throws Exception {
        TestHost.url();
        // The version read and restore are shared with SelfUpgradeHookTest.
        mcVersion = SelfUpgradeHookTest.mcVersion();
    }

    @AfterAll
    static void restoreMcVersion() {
        SelfUpgradeHookTest.restoreMcVersion(mcVersion);
    }

    @Test
    void uploadedMcPatchUpgradesMc() throws Exception {
        Upgrades.setUp();
        // Both settings are set to the id of machine m_up as text, taken by a subquery on
        // T_MC_MACHINE.
        DB.execute(DBRoute.base, "UPDATE T_MC_SELFCONF SET FVALUE = (SELECT CAST(FID AS VARCHAR) FROM T_MC_MACHINE"
                + " WHERE FNAME = 'm_up') WHERE FKEY IN ('mcappstoremachine', 'mcstaticresourcemachine')", null);
        Upgrades.ok(Upgrades.api("EditMCSelfConf", "mcAppStorePath", Upgrades.warehouse + "/mc-appstore",
                "mcStaticResourcePath", Upgrades.warehouse + "/mc-static"));
        // The generated descriptor's app name is replaced with bos-mc by plain text replacement.
        String kdpkgs = Upgrades.kdpkgs("kingdee", "1.0", "cosmic_mc", "5.0.009", "1,2",
                kdpkg("1", "jar", "mc-app.jar", "jar") + kdpkg("2", "dm", "mc-dm.zip", "dm")).replace("cosmic_mc_app", "bos-mc");
        // zip takes entry-name and content pairs; the DM entry is itself a zip holding one SQL
        // file.
        byte[] patch = zip("kdpkgs.xml", kdpkgs, "jar/mc-app.jar", "mc jar", "dm/mc-dm.zip",
                zip("sys/001.sql", "CREATE TABLE T_MC_SELF50 (FID INT);"));

        String about = Pages.open(ADMIN, "mc_about").getString("pageId");
        String self = Pages.child(Pages.event(ADMIN, about, "type", "click", "key", "update"), "mc_self_update");
        JSONObject file = new JSONObject();
        file.put("name", "mc-patch.zip");
        file.put("content", Base64.getEncoder().encodeToString(patch));
        JSONObject s = Pages.event(ADMIN, self, "type", "upload", "key", "toolbarap", "files",
                Collections.singletonList(file));
        assertTrue(Pages.messages(s).contains("补丁导入成功"), Pages.messages(s));
        assertTrue(Files.isRegularFile(Upgrades.warehouse.resolve("mc-self-upgrade/jar/mc-app.jar")));
        // The detail text opens with the product name and version taken from the uploaded
        // descriptor.
        assertTrue(s.getJSONObject("values").getString("detail").startsWith("产品信息: cosmic_mc名(5.0.009)"),
                s.getJSONObject("values").getString("detail"));

        s = Pages.event(ADMIN, self, "type", "itemClick", "key", "toolbarap", "item", "update");
        String detail = Pages.child(s, "mc_upgradedetail");
        long updateId = Pages.state(ADMIN, detail).getJSONObject("customParams").getLongValue("updateId");
        // 应用仓库更新后进度页提示重启管理中心；未重启而确认时在本进程内继续升级
        s = Pages.state(ADMIN, detail);
        // Sends progress events at most 120 times, one second apart, until the page returns a
        // confirm.
        for (int i = 0; i < 120 && s.getJSONArray("confirms").isEmpty(); i++) {
            Thread.sleep(1000);
            s = Pages.event(ADMIN, detail, "type", "progress");
        }
        // The first character of the message text is dropped before comparing.
        assertEquals("请手动重启管理中心后点击'确定'。", Pages.messages(s).substring(1));
        assertTrue(Files.isRegularFile(Upgrades.warehouse.resolve("mc-appstore/biz/mc-app.jar")));
        // The expected text asks for a restart, but Cancel is answered; the waitDone below shows
        // the upgrade still reaches success.
        Pages.event(ADMIN, detail, "type", "confirm", "result", "Cancel");
        assertEquals("success", UpgradeApiTest.waitDone(updateId).getString("stat"));
        // A count of 0 shows the DM created the table and left it empty.
        assertEquals(0, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM T_MC_SELF50", r -> r.next() ? r.getInt(1) : -1));
    }
}
