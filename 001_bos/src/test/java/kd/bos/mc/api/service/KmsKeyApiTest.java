/*
 * Checks key handling for a data center: a stable public key, data keys sealed with it, stored,
 * and published to the cluster's ZooKeeper kms.properties. tenantDc creates a cluster on the test
 * host's ZooKeeper, a tenant and a data-center row. dataKey sends a schema id encrypted with the
 * public key. The second part creates two throwaway PostgreSQL databases and a connection row,
 * then configures a two-database storage scheme through the mc_kms_save page. It then checks that
 * every new data key leaves one sub-key row in each database. The finally block disables the
 * scheme and drops both databases, so it must run after any failure.
 */
package kd.bos.mc.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.PublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.junit.jupiter.api.Test;

/**
 * 数据中心的公钥、租户主密钥下的工作密钥（发布到集群 ZooKeeper 的 kms.properties；按存储方案拆分到两个库）；
 * 存储方案页面
 */
class KmsKeyApiTest {

    /**
     * kv holds alternating String keys and values; an odd length makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject api(String api, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return TestHost.api(api, p);
    }

    /** 集群（ZooKeeper 为测试宿主的）、租户与其数据中心 */
    private static long tenantDc(String cluster, String tenant) throws Exception {
        TestHost.url();
        // The cluster's zkUrl is the test host's own ZooKeeper, so kmsProperties can read back
        // what the service publishes.
        api("EditCluster", "operation", "new", "clusterNumber", cluster, "clusterName", cluster + "名",
                "zkUrl", OutsideServers.getZooKeeperAddress(), "serviceUrl", "http://127.0.0.1:18091/ierp", "description", "kms");
        api("CreateTenantService", "tenantId", tenant, "enterpriseName", tenant + "租户", "envNum", cluster);
        // The data center is inserted straight into the table with a generated id and the tenant's
        // internal id, looked up by tenant number.
        long dc = DB.genLongId("T_MC_DATACENTER");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTER (FID, FNUMBER, FTENANTID) VALUES (?, ?, ?)",
                new Object[]{dc, tenant + "_dc", TenantService.getTenantIdByNumber(tenant)});
        return dc;
    }

    private static Connection pg(String db) throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + TestHost.setting("outside.pg.port") + "/" + db,
                TestHost.setting("outside.pg.user"), TestHost.setting("outside.pg.password"));
    }

    private static JSONObject dataKey(String tenant, long dc, PublicKey puk, String schema) throws Exception {
        // The schema id is RSA-encrypted with the data center's public key before it is sent.
        return api("GenerateDataKeyService", "tenantId", tenant, "dcId", dc, "schemaId", RSAEncrypterUtil.encrypt(schema, puk));
    }

    private static String kmsProperties(String cluster) throws Exception {
        // Resolves the cluster number to its environment id, or 0 when no row matches, and reads
        // kms.properties from that environment's ZooKeeper.
        long envId = DB.query(DBRoute.base, "SELECT FID FROM T_MC_ENVIRONMENT WHERE FNUMBER = ?", new Object[]{cluster},
                rs -> rs.next() ? rs.getLong(1) : 0L);
        return new DefaultZookeeperSender(envId).getCommonPropData("kms.properties");
    }

    @Test
    void dataKeysAreSealedStoredAndPublished() throws Exception {
        long dc = tenantDc("c_kms", "t_kms");
        String publicKey = api("GeneratePublicKeyService", "tenantId", "t_kms", "dcId", dc).getJSONObject("data").getString("publicKey");
        // A second call for the same tenant and data center must return the same public key.
        assertEquals(publicKey, api("GeneratePublicKeyService", "tenantId", "t_kms", "dcId", dc)
                .getJSONObject("data").getString("publicKey"));
        PublicKey puk = RSAEncrypterUtil.getPublicKey(publicKey);

        JSONObject rs = dataKey("t_kms", dc, puk, "schema_a");
        assertEquals(100, rs.getIntValue("errorcode"), rs.toJSONString());
        // dataKeyId comes back encrypted and is decrypted with the same public key before its
        // numeric value is used to find the stored row.
        String dataKeyId = RSAEncrypterUtil.decrypt(rs.getJSONObject("data").getString("dataKeyId"), puk);
        assertEquals(1L, (long) DB.query(DBRoute.base, "SELECT COUNT(*) FROM T_MC_KMS_DATA_KEY WHERE FID = ? AND FSCHEMA = 'schema_a'",
                new Object[]{Long.parseLong(dataKeyId)}, r -> r.next() ? r.getLong(1) : 0L));
        String published = kmsProperties("c_kms");
        assertTrue(published.startsWith("kms.key=") && published.contains(dataKeyId), published);

        // 两库存储方案：每个工作密钥在每个库各存一条子密钥
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // The first 8 characters of a UUID string come before its first dash, so the database
        // names contain only letters, digits and underscores.
        String[] dbs = {"mc_kms_a_" + suffix, "mc_kms_b_" + suffix};
        // PostgreSQL refuses CREATE DATABASE inside a transaction; this plain JDBC connection is
        // in its default auto-commit mode.
        try (Connection c = pg("postgres"); Statement st = c.createStatement()) {
            for (String db : dbs) {
                st.execute("CREATE DATABASE " + db);
            }
        }
        // The connection row is inserted directly, so no connection test runs for it.
        long conn = DB.genLongId("T_MC_DBCONNECTION");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DBCONNECTION (FID, FNAME, FDBTYPE, FIP, FPORT, FUSERNAME, FPASSWORD)"
                + " VALUES (?, 'conn_kms', 'postgresql', '127.0.0.1', ?, ?, ?)", new Object[]{conn,
                Integer.parseInt(TestHost.setting("outside.pg.port")), TestHost.setting("outside.pg.user"), TestHost.setting("outside.pg.password")});
        try {
            // 管理员在存储方案页面配置两个库、门限 2；再打开时带出这两行
            String sc = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "mc_kms_save"))
                    .getJSONObject("state").getString("pageId");
            // Each pass adds a row, picks the connection through the f7 lookup and sets that row's
            // database name, so row i maps to dbs[i].
            for (int i = 0; i < dbs.length; i++) {
                TestHost.event(sc, "type", "click", "key", "entrynew");
                TestHost.event(sc, "type", "f7", "key", "dbsource", "ids", new long[]{conn}, "row", i);
                TestHost.event(sc, "type", "setValue", "key", "dbinstance", "value", dbs[i], "row", i);
            }
            // Sets the threshold field door to 2, matching the two databases.
            TestHost.event(sc, "type", "setValue", "key", "door", "value", 2);
            assertTrue(TestHost.event(sc, "type", "itemClick", "key", "tbmain", "item", "bar_save").getJSONArray("messages")
                    .toJSONString().contains("存储方案保存成功"));
            JSONArray rows = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "mc_kms_save"))
                    .getJSONObject("state").getJSONObject("values").getJSONArray("dbsources");
            // Reopening the page must bring back both rows in the order they were entered.
            assertEquals(dbs[0] + "," + dbs[1], rows.getJSONObject(0).getString("dbinstance") + "," + rows.getJSONObject(1).getString("dbinstance"));

            String[] ids = new String[2];
            for (int i = 0; i < 2; i++) {
                JSONObject key = dataKey("t_kms", dc, puk, "schema_" + i);
                assertEquals(100, key.getIntValue("errorcode"), key.toJSONString());
                ids[i] = RSAEncrypterUtil.decrypt(key.getJSONObject("data").getString("dataKeyId"), puk);
            }
            assertNotEquals(ids[0], ids[1]);
            for (String db : dbs) {
                try (Connection c = pg(db); Statement st = c.createStatement();
                     ResultSet r = st.executeQuery("SELECT COUNT(*), COUNT(DISTINCT FDKID) FROM T_MC_KMS_DK_0")) {
                    r.next();
                    assertEquals("2/2", r.getInt(1) + "/" + r.getInt(2));
                }
            }
            // The newest key must also be published.
            assertTrue(kmsProperties("c_kms").contains(ids[1]));
        } finally {
            // Disables the storage scheme so it does not stay in force after its databases are
            // dropped.
            DB.execute(DBRoute.base, "UPDATE T_MC_KMS_SAVE SET FENABLE = ?", new Object[]{false});
            try (Connection c = pg("postgres"); Statement st = c.createStatement()) {
                for (String db : dbs) {
                    // IF EXISTS lets cleanup finish even when creation stopped partway.
                    st.execute("DROP DATABASE IF EXISTS " + db);
                }
            }
        }
    }
}
