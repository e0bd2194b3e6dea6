package kd.bos.mc.upgrade;

import static kd.bos.mc.upgrade.Upgrades.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;

import kd.bos.host.outside.MserviceDeploy;

import org.junit.jupiter.api.Test;

/**
 * J16/J52/J15：接口升级集群，数据中心经 mservice 替身执行 DM，状态与日志接口报告
 */
class UpgradeApiTest {

    static JSONObject waitDone(long updateId) throws Exception {
        for (int i = 0; i < 300; i++) {
            JSONObject st = api("GetUpgradeStatus", "updateId", updateId).getJSONObject("data");
            if (!"updating".equals(st.getString("stat"))) {
                return st;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("升级未结束");
    }

    static void patch(String version, String dmSql) throws Exception {
        Path dir = Upgrades.warehouse.resolve("ierpV1.x-latest");
        Upgrades.write(dir.resolve("kdpkgs.xml"), "<kdpkgs isv=\"kingdee\" ver=\"" + version + "\">"
                + "<format ver=\"1.0\"/><description time=\"2024-01-01\">测试补丁</description>"
                + "<product name=\"cosmic_t1\" nameCN=\"测试产品\" ver=\"" + version + "\" force=\"false\" displayName=\"V" + version + "\">"
                + "<app name=\"t1app\" ver=\"" + version + "\" appids=\"t1app\" force=\"false\" resource=\"1\"/></product>"
                + "<kdpkg id=\"1\" type=\"dm\" name=\"t1-dm.zip\" sourcePath=\"dm\" md5=\"x\"/></kdpkgs>");
        Upgrades.write(dir.resolve("dm/t1-dm.zip"), Upgrades.zip("sys/001.sql", dmSql));
        Upgrades.write(Upgrades.warehouse.resolve("releaselist.xml"), "<releaselist><file name=\"latest\""
                + " path=\"ierpV1.x-latest\" modifyTime=\"2024-01-01120000\"/></releaselist>");
    }

    @Test
    void clusterIsUpgraded() throws Exception {
        long[] dcs = Upgrades.cluster("c_up", "t_up", 2);
        patch("5.0.003", "CREATE TABLE t_up_done (fid INT);\nINSERT INTO t_up_done VALUES (1);\n");
        JSONObject rs = api("UpgradeService", "number", "c_up");
        System.out.println("UPGRADE " + rs);
        long updateId = rs.getJSONObject("data").getLongValue("updateId");
        JSONObject st = waitDone(updateId);
        System.out.println("STATUS " + st);
        System.out.println("DCS " + api("DataCenterStatusService", "updateId", updateId));
        System.out.println("TASKS " + MserviceDeploy.tasks(String.valueOf(dcs[0])));
        assertEquals("success", st.getString("stat"));
    }
}
