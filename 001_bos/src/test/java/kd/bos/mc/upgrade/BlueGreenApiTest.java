/*
 * Checks blue-green clusters through the upgrade API. pair builds a blue cluster with one data
 * centre and a green partner with none, and links the two in T_MC_ENVIRONMENT. It also gives the
 * blue data centre two sys.meta database rows, one for each blue-green flag.
 * greenClusterIsUpgraded serves a META DM zip and starts a blue-green deploy, and checks that a
 * repeated start is refused while the first is running. It then waits for the result and checks
 * the DM ran on the blue data centre. blueAndGreenAreSwitched calls the switch service, then
 * checks tenant ownership, the environment flags, the reversed green link and the ZooKeeper
 * schedule flags.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.upgrade.UpgradeApiTest.tables;
import static kd.bos.mc.upgrade.UpgradeApiTest.tasks;
import static kd.bos.mc.upgrade.Upgrades.api;
import static kd.bos.mc.upgrade.Upgrades.ok;
import static kd.bos.mc.upgrade.Upgrades.write;
import static kd.bos.mc.upgrade.Upgrades.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.junit.jupiter.api.Test;

/**
 * 蓝绿集群（蓝集群的数据中心配有 A、B 元数据库）由接口升级绿集群，切换蓝绿
 */
class BlueGreenApiTest {

    /** 蓝集群 blue（一个数据中心）与绿集群 blue + "g" 配对，答数据中心 id */
    private static long pair(String blue) throws Exception {
        // Element 0 is the blue cluster's single data centre. The green cluster is built with 0 as
        // the same argument, so every DM task and table checked in this class is on the blue data
        // centre.
        long dc = Upgrades.cluster(blue, "t_" + blue, 1)[0];
        Upgrades.cluster(blue + "g", "t_" + blue + "g", 0);
        long green = EnvironmentService.getEnvironmentId(blue + "g");
        // The blue row is flagged blue-green and pointed at the green environment's id; the next
        // statement flags that id as the green cluster.
        DB.execute(DBRoute.base, "UPDATE T_MC_ENVIRONMENT SET FBGCLUSTER = '1', FGREENCLUSTER = ? WHERE FNUMBER = ?",
                new Object[]{green, blue});
        DB.execute(DBRoute.base, "UPDATE T_MC_ENVIRONMENT SET FISGREENCLUSTER = '1' WHERE FID = ?", new Object[]{green});
        // The data centre's 'sys' row is copied twice as 'sys.meta', with FBLUEGREEN 0 and then 1.
        // Each copy needs a fresh id from DB.genLongId.
        for (String blueGreen : new String[]{"0", "1"}) {
            DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTER_DB (FID, FDATACENTERID, FDBSOURCE, FDBINSTANCE, FDBID,"
                    + " FBLUEGREEN) SELECT ?, FDATACENTERID, FDBSOURCE, FDBINSTANCE, 'sys.meta', ? FROM T_MC_DATACENTER_DB"
                    + " WHERE FDATACENTERID = ? AND FDBID = 'sys'",
                    new Object[]{DB.genLongId("t_mc_datacenter_db"), blueGreen, dc});
        }
        return dc;
    }

    private static String environment(String number) throws Exception {
        // Answers the two flags joined by a bar, e.g. "true|false" for the blue number before a
        // switch.
        JSONObject info = ok(api("GetGrayEnvironmentInfo", "clusterNumber", number)).getJSONObject("data");
        return info.getString("isBGDeploy") + "|" + info.getString("isCurrentGreen");
    }

    @Test
    void greenClusterIsUpgraded() throws Exception {
        long dc = pair("c_bgd");
        write(Upgrades.warehouse.resolve("bgdm/bg-dm.zip"), zip("sys/bg.sql", "CREATE TABLE t_bgd_meta (fid INT);"));
        JSONObject data = new JSONObject();
        data.put("pathUrl", Upgrades.url() + "bgdm/");
        data.put("dmList", "bg-dm.zip");
        // The test does not wait here, so the identical request that follows arrives while this
        // deploy is in progress and is refused.
        JSONObject started = api("BlueGreenDeployForDMService", "number", "c_bgd", "version", "5.0.011", "type", "META",
                "data", data);
        // 绿集群升级中，不再发起
        assertEquals("当前集群正在进行蓝绿升级中，请双击集群查看升级进度。", api("BlueGreenDeployForDMService",
                "number", "c_bgd", "version", "5.0.011", "type", "META", "data", data).getString("description"));
        // waitDone polls the first request's status until it leaves the running state.
        JSONObject st = UpgradeApiTest.waitDone(started);
        assertEquals("success", st.getString("stat"), st.toJSONString());
        // The status names the green environment, while the task and table checks below use the
        // blue data centre's id.
        assertEquals(EnvironmentService.getEnvironmentId("c_bgdg"), st.getLongValue("envId"));
        // The category is read from the first doDeploy task, and the next line checks that this is
        // the only such task.
        assertEquals("9", tasks(dc, "doDeploy").get(0).getJSONObject("params").getString("category"));
        assertEquals(1, tasks(dc, "doDeploy").size());
        // Only t_bgd_meta matches the pattern, so the DM ran its SQL exactly where expected.
        assertEquals("t_bgd_meta", tables(dc, "t_bgd_%"));
    }

    @Test
    void blueAndGreenAreSwitched() throws Exception {
        pair("c_bgs");
        long blue = EnvironmentService.getEnvironmentId("c_bgs");
        long green = EnvironmentService.getEnvironmentId("c_bgsg");
        assertEquals("true|false", environment("c_bgs"));
        ok(api("BlueGreenSwitchService", "envNum", "c_bgs"));
        // 租户归绿集群，原蓝集群成为绿集群
        assertEquals(green, (long) DB.query(DBRoute.base, "SELECT FCLUSTERID FROM T_MC_TENANTS WHERE FNUMBER = 't_c_bgs'",
                rs -> rs.next() ? rs.getLong(1) : 0L));
        // After the switch, the blue number reports "false|true", the reverse of before.
        assertEquals("false|true", environment("c_bgs"));
        // The old green row now points its FGREENCLUSTER back at the old blue id.
        assertEquals(blue, (long) DB.query(DBRoute.base, "SELECT FGREENCLUSTER FROM T_MC_ENVIRONMENT WHERE FID = ?",
                new Object[]{green}, rs -> rs.next() ? rs.getLong(1) : 0L));
        // 两个集群的后台调度标志
        for (long cluster : new long[]{blue, green}) {
            DefaultZookeeperSender zk = new DefaultZookeeperSender(cluster);
            // The paused flag reads "false" under the old blue id and "true" under the old green
            // id.
            assertEquals(cluster == blue ? "false" : "true", zk.getData(zk.getCommonVarPath() + "Schedule.trigger.paused"));
        }
    }
}
