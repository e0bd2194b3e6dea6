/*
 * Runs gray upgrades through the API for product cosmic_g, instance group g00001 and app ids ga
 * and gb. Each cluster has FGRAYUPGRADE set and two data centres. grayUpgrade serves a DM zip,
 * starts GrayUpgradeForDM and waits for success. grayVersion, tasks and tables then read what that
 * run left behind. grayIsUpgradedAndReleased publishes a user strategy and adds a row for an
 * unrelated cluster. It then releases the gray and checks the version state, tasks, history, main
 * app group and the emptied strategy. grayIsStopped stops the gray instead, and checks that the
 * gray version row is gone and that each data centre got stopGray and deleteGrayApp tasks.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.upgrade.UpgradeApiTest.tables;
import static kd.bos.mc.upgrade.UpgradeApiTest.tasks;
import static kd.bos.mc.upgrade.Upgrades.api;
import static kd.bos.mc.upgrade.Upgrades.ok;
import static kd.bos.mc.upgrade.Upgrades.write;
import static kd.bos.mc.upgrade.Upgrades.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.junit.jupiter.api.Test;

/**
 * 接口灰度升级集群的 DM（实例组 g00001），发布灰度用户策略，完成或终止灰度
 */
class GrayApiTest {

    /** 启用灰度的集群，两个数据中心灰度升级产品 cosmic_g 的 DM */
    private static long[] grayUpgrade(String cluster, String tenant) throws Exception {
        // Two data centres are built; dcSet and operate both read exactly elements 0 and 1.
        long[] dcs = Upgrades.cluster(cluster, tenant, 2);
        DB.execute(DBRoute.base, "UPDATE T_MC_ENVIRONMENT SET FGRAYUPGRADE = '1' WHERE FNUMBER = ?", new Object[]{cluster});
        write(Upgrades.warehouse.resolve("graydm/g-dm.zip"), zip("sys/g.sql", "CREATE TABLE t_gray_done (fid INT);"));
        JSONObject data = new JSONObject();
        data.put("pathUrl", Upgrades.url() + "graydm/");
        data.put("dmList", "g-dm.zip");
        // The request carries the instance group, the app ids and the DM location, and waitDone
        // polls the returned task until it finishes.
        JSONObject st = UpgradeApiTest.waitDone(api("GrayUpgradeForDM", "number", cluster, "version", "5.0.010",
                "prodNum", "cosmic_g", "appGroup", "g00001", "appIds", "ga,gb", "data", data));
        assertEquals("success", st.getString("stat"), st.toJSONString());
        return dcs;
    }

    private static String grayVersion(long envId) {
        // Answers "state|appGroup|appIds" for the cosmic_g row of the environment, or null when
        // there is no row; grayIsStopped relies on that null.
        return DB.query(DBRoute.base, "SELECT FSTATE, FAPPGROUP, FAPPIDS FROM T_MC_GRAYVERSION WHERE FENVID = ?"
                + " AND FPRODNUM = 'cosmic_g'", new Object[]{envId},
                rs -> rs.next() ? rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null);
    }

    private static Set<String> dcSet(long[] dcs) {
        // A set is returned so the comparison with FDCIDS ignores the order of the ids.
        return new HashSet<>(Arrays.asList(String.valueOf(dcs[0]), String.valueOf(dcs[1])));
    }

    /** 完成或终止灰度：答任务 id，轮询至结束 */
    private static String operate(String api, String cluster, long[] dcs) throws Exception {
        // Both data centre ids are sent comma-joined, and the response carries the id of the task
        // to poll.
        JSONObject rs = ok(api(api, "number", cluster, "prod", "cosmic_g", "dcIds", dcs[0] + "," + dcs[1]));
        String taskId = rs.getJSONObject("data").getString("taskId");
        // Polls at most 120 times, 500 ms apart, which is about a minute. The first state that
        // does not end in "ING", e.g. TERMINATED, is returned; otherwise an AssertionError is
        // thrown.
        for (int i = 0; i < 120; i++) {
            String state = ok(api("GetGrayOperationStatusService", "taskId", taskId)).getJSONObject("data")
                    .getString("state");
            if (!state.endsWith("ING")) {
                return state;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("灰度操作未结束");
    }

    @Test
    void grayIsUpgradedAndReleased() throws Exception {
        long[] dcs = grayUpgrade("c_gray", "t_gray");
        long envId = EnvironmentService.getEnvironmentId("c_gray");
        assertEquals("GRAYING|g00001|ga,gb", grayVersion(envId));
        for (long dc : dcs) {
            // Each data centre's first deploy task carries the instance group, and each got the
            // DM's table.
            assertEquals("g00001", tasks(dc, "doDeploy").get(0).getJSONObject("params").getString("appGroup"));
            assertEquals("t_gray_done", tables(dc, "t_gray_%"));
        }
        // 灰度用户策略
        Map<String, Object> item = new HashMap<>();
        item.put("prodNum", "cosmic_g");
        item.put("appIds", "ga,gb");
        item.put("appGroup", "g00001");
        item.put("users", Arrays.asList("1001", "1002"));
        // The strategy is published for dcs[0] only, with the two given users.
        ok(api("UpgradeGrayStrategy", "datacenterId", dcs[0], "data", Collections.singletonList(item)));
        DefaultZookeeperSender zk = new DefaultZookeeperSender(envId);
        // The strategy lives in the cluster's ZooKeeper common properties. It is keyed first by
        // "appId:appGroup" pairs joined with commas, then by data centre id. Because users were
        // named, administrator "1" is appended after them.
        JSONObject strategy = JSONObject.parseObject(zk.getCommonPropData("upgrade.graystrategy"));
        // 指定了灰度用户时加入数据中心管理员
        assertEquals(Arrays.asList("1001", "1002", "1"), strategy.getJSONObject("ga:g00001,gb:g00001")
                .getJSONArray(String.valueOf(dcs[0])).toJavaList(String.class));

        // 另一集群多版本发布后留下的单版本主体服务，同一 appid
        Upgrades.cluster("c_grayo", "t_grayo", 0);
        long otherEnv = EnvironmentService.getEnvironmentId("c_grayo");
        // This row shares the group and app id with the released gray but belongs to another
        // environment, and it must survive the release.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_PREMAINAPPGROUP (FID, FENVID, FAPPGROUP, FAPPID) VALUES (?, ?, 'g00001', 'ga')",
                new Object[]{DB.genLongId("t_mc_premainappgroup"), otherEnv});

        // Release ends in TERMINATED, just as stop does; FFINALSTATE SUCCESS in the history and
        // the kept version row are what tell them apart.
        assertEquals("TERMINATED", operate("ReleaseGrayService", "c_gray", dcs));
        assertEquals("TERMINATED|g00001|ga,gb", grayVersion(envId));
        // 发布本集群不动另一集群的记录
        assertEquals("ga", DB.query(DBRoute.base, "SELECT FAPPID FROM T_MC_PREMAINAPPGROUP WHERE FENVID = ?",
                new Object[]{otherEnv}, rs -> rs.next() ? rs.getString(1) : null));
        for (long dc : dcs) {
            // The first releaseGray task of every data centre must have status "1".
            assertEquals("1", tasks(dc, "releaseGray").get(0).getString("status"));
        }
        String[] history = DB.query(DBRoute.base, "SELECT FFINALSTATE, FDCIDS FROM T_MC_GRAYHISTORY WHERE FENVID = ?",
                new Object[]{envId}, rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : null);
        assertEquals("SUCCESS", history[0]);
        assertEquals(dcSet(dcs), new HashSet<>(Arrays.asList(String.valueOf(history[1]).split(","))));
        // mainAppGroup maps each released app id to its group.
        assertEquals("ga=g00001,gb=g00001", zk.getCommonPropData("mainAppGroup"));
        // 策略已移除
        assertEquals("{}", zk.getCommonPropData("upgrade.graystrategy"));
    }

    @Test
    void grayIsStopped() throws Exception {
        long[] dcs = grayUpgrade("c_grays", "t_grays");
        long envId = EnvironmentService.getEnvironmentId("c_grays");
        assertEquals("TERMINATED", operate("StopGrayService", "c_grays", dcs));
        // Stopping deletes the cosmic_g gray version row, whereas release keeps it as TERMINATED.
        assertNull(grayVersion(envId));
        for (long dc : dcs) {
            assertEquals("1", tasks(dc, "stopGray").get(0).getString("status"));
            // Each data centre also gets a deleteGrayApp task for the same app ids and group.
            JSONObject deleted = tasks(dc, "deleteGrayApp").get(0).getJSONObject("params");
            assertEquals("ga,gb|g00001", deleted.getString("appIds") + "|" + deleted.getString("appGroup"));
        }
    }
}
