/*
 * Tests MC's self-upgrade. A cosmic_mc patch is written into an SSH-served patch warehouse,
 * SelfUpgradeRebuildDataService is started, and GetUpgradeStatus is polled until the run leaves
 * the updating state. The test first creates a cluster with a ZooKeeper address and a
 * redis.serversForCache value. It then checks that the DM's SQL and the listed plug-ins moved
 * those settings into T_MC_ZOOKEEPER and T_MC_REDIS. The class hooks save MC's own configuration
 * and the cosmic_mc version row before the tests and write both back afterwards, so the upgrades
 * here change neither for later tests.
 */
package kd.bos.mc.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.upload.PatchUploadTest;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MC 自升级的 DM 经 MQDeployService 执行其 SQL 及所列升级插件（UpdateZKPlugin、UpdateRedisPlugin）
 */
public class SelfUpgradeHookTest {

    /**
     * The row for data center 0 and product cosmic_mc holds the version that self-upgrade
     * rewrites, so it is read before the tests and restored after them.
     */
    private static final String MC_VERSION = "SELECT FVERSION FROM T_MC_DATACENTERVERSIONS"
            + " WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER = 'cosmic_mc'";
    private static String mcVersion;

    /** 自升级改动 MC 自身配置与 MC 的版本，结束后复原 */
    @BeforeAll
    static void keepSelfConf() throws Exception {
        PatchUploadTest.keepSelfConf();
        mcVersion = mcVersion();
    }

    @AfterAll
    static void restoreSelfConf() {
        PatchUploadTest.restoreSelfConf();
        restoreMcVersion(mcVersion);
    }

    static String mcVersion() {
        return DB.query(DBRoute.base, MC_VERSION, r -> r.next() ? r.getString(1) : null);
    }

    /**
     * A null saved version means no row existed beforehand, so the row added by the upgrade is
     * deleted instead of updated.
     */
    static void restoreMcVersion(String mcVersion) {
        DB.execute(DBRoute.base, mcVersion == null ? "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER = 'cosmic_mc'"
                : "UPDATE T_MC_DATACENTERVERSIONS SET FVERSION = '" + mcVersion + "' WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER = 'cosmic_mc'");
    }

    /** 自升级补丁：cosmic_mc 的一个 DM，列出升级插件 */
    static void selfPatch(Path wh, String ver, String sql, String hook) throws Exception {
        // Builds the mc-self-upgrade folder. The descriptor declares one app and a single dm
        // package whose sourcePath dm matches the folder the zip is written into below.
        Path dir = wh.resolve("mc-self-upgrade");
        Files.createDirectories(dir.resolve("dm"));
        Files.write(dir.resolve("kdpkgs.xml"), ("<kdpkgs isv=\"kingdee\" ver=\"" + ver + "\"><format ver=\"1.0\"/>"
                + "<description time=\"2024-01-01\">MC补丁</description>"
                + "<product name=\"cosmic_mc\" nameCN=\"管理中心\" ver=\"" + ver + "\" force=\"false\" displayName=\"V" + ver + "\">"
                + "<app name=\"bos-mc\" ver=\"" + ver + "\" appids=\"mc\" force=\"false\" resource=\"1\"/></product>"
                + "<kdpkg id=\"1\" type=\"dm\" name=\"mc-dm.zip\" sourcePath=\"dm\" md5=\"x\"/></kdpkgs>")
                .getBytes(StandardCharsets.UTF_8));
        // The DM zip holds the SQL as sys/001.sql and the hook text as upgradeservice.txt, one
        // plug-in class name per line as the callers pass it.
        Files.write(dir.resolve("dm/mc-dm.zip"), Upgrades.zip("sys/001.sql", sql, "upgradeservice.txt", hook));
    }

    static JSONObject selfUpgrade() throws Exception {
        JSONObject rs = PatchUploadTest.api("SelfUpgradeRebuildDataService");
        // The start response gives the run id only inside its data text, as updateId followed by
        // digits; the first match is the id to poll.
        Matcher m = Pattern.compile("updateId=(\\d+)").matcher(String.valueOf(rs.get("data")));
        assertTrue(m.find(), rs.toJSONString());
        // Polls once a second for at most 120 tries, about two minutes, and returns the first
        // status that is not updating, whether success or failed.
        for (int i = 0; i < 120; i++) {
            JSONObject st = PatchUploadTest.api("GetUpgradeStatus", "updateId", Long.parseLong(m.group(1)))
                    .getJSONObject("data");
            if (!"updating".equals(st.getString("stat"))) {
                return st;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("自升级未结束");
    }

    @Test
    void selfUpgradeRunsDmAndHooks() throws Exception {
        // A random six-character suffix gives each run its own warehouse name.
        String suffix = UUID.randomUUID().toString().substring(0, 6);
        Path wh = PatchUploadTest.sshWarehouse("wh16u" + suffix);
        Path ssh = OutsideServers.getSsh().getDir();
        // Points MC's app store and static resource paths into the SSH server's directory before
        // the self-upgrade runs.
        PatchUploadTest.api("EditMCSelfConf", "mcAppStorePath", ssh.resolve("mc16/appstore").toString(),
                "mcStaticResourcePath", ssh.resolve("mc16/static").toString());
        assertEquals(100, PatchUploadTest.api("EditCluster", "operation", "new", "clusterNumber", "c_zk16", "clusterName", "c_zk16名",
                "zkUrl", OutsideServers.getZooKeeperAddress(), "serviceUrl", PatchUploadTest.HTTP + "ierp",
                "description", "test").getIntValue("errorcode"));
        // 公共配置项 redis.serversForCache 及集群的取值
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
        conf.set("number", "redis.serversForCache");
        conf.set("name", "redis.serversForCache");
        conf.set("parent", "606411542828681220");
        conf.set("path", "/root/config/common/prop");
        conf.set("isleaf", true);
        conf.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{conf});
        assertEquals(100, PatchUploadTest.api("EditEnvConf", "clusterNumber", "c_zk16", "operation", "new",
                "config", Collections.singletonMap("redis.serversForCache", "127.0.0.1:6379")).getIntValue("errorcode"));

        // Version 9.0.001 lists both plug-ins. The /zk16 root path set by this SQL is the second
        // field the ZooKeeper assertion expects.
        selfPatch(wh, "9.0.001", "UPDATE T_MC_ENVIRONMENT SET FZKROOTPATH = '/zk16' WHERE FNUMBER = 'c_zk16';",
                "kd.bos.mc.upgrade.UpdateZKPlugin\nkd.bos.mc.upgrade.UpdateRedisPlugin");
        JSONObject st = selfUpgrade();
        assertEquals("success", st.getString("stat"), st.toJSONString());
        // DM 的 SQL 先执行，插件再把集群的 ZK 迁入 T_MC_ZOOKEEPER
        assertEquals(OutsideServers.getZooKeeperAddress() + "|/zk16", DB.query(DBRoute.base, "SELECT Z.FURL, Z.FROOTPATH"
                + " FROM T_MC_ZOOKEEPER Z INNER JOIN T_MC_ENVIRONMENT E ON E.FZOOKEEPER = Z.FID WHERE E.FNUMBER = 'c_zk16'",
                r -> r.next() ? r.getString(1) + "|" + r.getString(2) : null));
        String redis = "SELECT R.FIP, R.FPORT, E.FREDISSELECT"
                + " FROM T_MC_REDIS R INNER JOIN T_MC_ENVIRONMENT E ON E.FREDISCACHE = R.FID WHERE E.FNUMBER = 'c_zk16'";
        // The expected value joins the Redis host and port with a colon, then adds the cluster's
        // FREDISSELECT label after the bar.
        assertEquals("127.0.0.1:6379|redis缓存:c_zk16的redis cache", DB.query(DBRoute.base, redis,
                r -> r.next() ? r.getString(1) + ":" + r.getString(2) + "|" + r.getString(3) : null));
        // 无密码的哨兵地址解析失败：已有的 Redis 信息不被删掉
        assertEquals(100, PatchUploadTest.api("EditEnvConf", "clusterNumber", "c_zk16", "operation", "modify",
                "config", Collections.singletonMap("redis.serversForCache", "sentinel:127.0.0.1:26379/?mastername=m&password="))
                .getIntValue("errorcode"));
        // The second patch, 9.0.002, runs a no-op SQL, so the only step that can fail is
        // UpdateRedisPlugin reading the sentinel address set just above.
        selfPatch(wh, "9.0.002", "SELECT 1;", "kd.bos.mc.upgrade.UpdateRedisPlugin");
        // The failed stat, together with the unchanged host and port on the next line, shows that
        // the plug-in error ends the upgrade while the T_MC_REDIS row stays.
        assertEquals("failed", selfUpgrade().getString("stat"));
        assertEquals("127.0.0.1:6379", DB.query(DBRoute.base, redis, r -> r.next() ? r.getString(1) + ":" + r.getString(2) : null));
    }
}
