/*
 * Drives the gray upgrade console opened from the cluster list. grayPatch lays out a patch folder
 * with a kdpkgs.xml tagged with an appGroup and a DM that creates one table. grayReleaseList.xml
 * names the folder that the console lists. grayUpgrade opens the console, checks the first listed
 * patch, selects it and starts it, then waits on the updateId shown by the detail page. endGray
 * selects the first product on the in-gray tab, finishes or stops it, confirms, and refreshes
 * until that list empties. The test finishes one gray (g00001) and stops a second (g00002) on the
 * same data centre.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static kd.bos.mc.upgrade.Upgrades.kdpkg;
import static kd.bos.mc.upgrade.Upgrades.write;
import static kd.bos.mc.upgrade.Upgrades.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.Pages;

import org.junit.jupiter.api.Test;

/**
 * 灰度升级控制台：灰度补丁升级集群，完成灰度；再次灰度后终止灰度
 */
class GrayUpgradeFormTest {

    /** 灰度补丁目录 grayPatch 下的补丁（版本标识 appGroup），DM 建表 table */
    static void grayPatch(String path, String version, String appGroup, String table) throws Exception {
        Path dir = Upgrades.warehouse.resolve("grayPatch/" + path);
        // Upgrades.kdpkgs builds the descriptor, and the appGroup attribute is then spliced into
        // the opening tag by text replacement, which needs "<kdpkgs " to appear exactly as
        // written.
        write(dir.resolve("kdpkgs.xml"), Upgrades.kdpkgs("kingdee", "1.0", "cosmic_g1", version, "1",
                kdpkg("1", "dm", "g1-dm.zip", "dm")).replace("<kdpkgs ", "<kdpkgs appGroup=\"" + appGroup + "\" "));
        // The DM zip sits under dm/, matching the dm entry named in the descriptor.
        write(dir.resolve("dm/g1-dm.zip"), zip("sys/g1.sql", "CREATE TABLE " + table + " (fid INT);"));
    }

    @Test
    void grayUpgradeIsStartedFinishedAndCancelled() throws Exception {
        long dc = Upgrades.cluster("c_grayf", "t_grayf", 1)[0];
        // Gray upgrade is switched on by a direct update with no parameters.
        DB.execute(DBRoute.base, "UPDATE T_MC_ENVIRONMENT SET FGRAYUPGRADE = '1' WHERE FNUMBER = 'c_grayf'", null);
        grayPatch("g1-a", "5.0.010", "g00001", "t_gray_a");
        // The release list is overwritten rather than appended, so row 0 of the console is the
        // patch named here, which grayUpgrade asserts.
        write(Upgrades.warehouse.resolve("grayPatch/grayReleaseList.xml"), "<releaselist><file name=\"a\" path=\"g1-a\""
                + " modifyTime=\"2024-02-01120000\"/></releaselist>");

        grayUpgrade("c_grayf", "g1-a", dc, "t_gray_a");
        // 完成灰度：数据中心的灰度版本转为正式，灰度列表不再有它，历史记录成功
        String gray = endGray("c_grayf", "baritemap3");
        // Exactly one releaseGray task exists, and it is for g00001.
        assertEquals("[g00001]", UpgradeApiTest.tasks(dc, "releaseGray").stream()
                .map(t -> t.getJSONObject("params").getString("appGroup")).collect(Collectors.toList()).toString());
        // The history tab's first entry records the finished product, its final state and the
        // operator.
        JSONObject history = Pages.event(ADMIN, gray, "type", "tab", "key", "tabap", "item", "tabpageap1")
                .getJSONObject("values").getJSONArray("entryentity2").getJSONObject(0);
        assertEquals("cosmic_g1|结束成功|administrator", history.getString("hprodnum") + "|"
                + history.getString("hfinalstate") + "|" + history.getString("hoperator"));

        // 再次灰度升级后终止灰度
        grayPatch("g1-b", "5.0.011", "g00002", "t_gray_b");
        // Replacing the list again makes g1-b the console's row 0.
        write(Upgrades.warehouse.resolve("grayPatch/grayReleaseList.xml"), "<releaselist><file name=\"b\" path=\"g1-b\""
                + " modifyTime=\"2024-02-02120000\"/></releaselist>");
        grayUpgrade("c_grayf", "g1-b", dc, "t_gray_b");
        endGray("c_grayf", "baritemap4");
        // Only the second gray's group appears among the stopGray tasks.
        assertEquals("[g00002]", UpgradeApiTest.tasks(dc, "stopGray").stream()
                .map(t -> t.getJSONObject("params").getString("appGroup")).collect(Collectors.toList()).toString());
    }

    /** 集群列表打开灰度升级控制台，以第一个灰度补丁升级，等升级结束：其 DM 在数据中心库上建了表 table */
    static void grayUpgrade(String cluster, String patch, long dc, String table) throws Exception {
        // The console is a child page opened by the grayupgrade operation on the cluster list.
        String gray = Pages.child(Pages.event(ADMIN, Upgrades.clusterList(cluster), "type", "operation", "key",
                "grayupgrade"), "mc_grayupgrade");
        assertEquals("grayPatch/" + patch + "/", Pages.state(ADMIN, gray).getJSONObject("values")
                .getJSONArray("entryentity").getJSONObject(0).getString("relativepath"));
        // Row 0 must be selected before baritemap1 starts the upgrade.
        Pages.event(ADMIN, gray, "type", "select", "key", "entryentity", "rows", new int[]{0});
        JSONObject s = Pages.event(ADMIN, gray, "type", "itemClick", "key", "toolbarap", "item", "baritemap1");
        // The upgrade's id comes from the customParams of the mc_upgradedetail child page.
        long updateId = Pages.state(ADMIN, Pages.child(s, "mc_upgradedetail")).getJSONObject("customParams")
                .getLongValue("updateId");
        assertEquals("success", UpgradeApiTest.waitDone(updateId).getString("stat"));
        // contains is used rather than equality, since the first gray's table is still present
        // when the second one runs.
        assertTrue(UpgradeApiTest.tables(dc, "t_gray_%").contains(table));
    }

    /** 灰度中页签选中灰度中的产品，完成（baritemap3）或终止（baritemap4）灰度并确认，刷新至其不在灰度中 */
    static String endGray(String cluster, String item) throws Exception {
        String gray = Pages.child(Pages.event(ADMIN, Upgrades.clusterList(cluster), "type", "operation", "key",
                "grayupgrade"), "mc_grayupgrade");
        JSONObject s = Pages.event(ADMIN, gray, "type", "tab", "key", "tabap", "item", "tabpageap2");
        assertEquals("灰度中", s.getJSONObject("values").getJSONArray("entryentity1").getJSONObject(0).getString("gstate"));
        Pages.event(ADMIN, gray, "type", "select", "key", "entryentity1", "rows", new int[]{0});
        Pages.event(ADMIN, gray, "type", "itemClick", "key", "toolbarap", "item", item);
        s = Pages.event(ADMIN, gray, "type", "confirm", "result", "Yes");
        // Refreshes at most 60 times, one second apart, and stops as soon as entryentity1 is
        // empty.
        for (int i = 0; i < 60 && !s.getJSONObject("values").getJSONArray("entryentity1").isEmpty(); i++) {
            Thread.sleep(1000);
            s = Pages.event(ADMIN, gray, "type", "itemClick", "key", "toolbarap", "item", "refresh");
        }
        return gray;
    }
}
