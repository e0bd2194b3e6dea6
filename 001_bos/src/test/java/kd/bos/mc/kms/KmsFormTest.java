/*
 * Covers the key-management config form and the master key forms. The first test plants encoded
 * passwords in MC's own ZooKeeper tenant data and in a database connection row, saves the config
 * form through two confirmations, checks the encrypter settings in common configuration and the
 * published encrypter.properties node, then runs conversion and checks both secrets now carry
 * "{KAES}" yet decode to the original text. The second creates keys, drives list actions and
 * delete plans and waits for the scheduled job, and the third shows a key that already served a
 * data key cannot lose its tenants. Private helpers wrap TestHost events, and clusterWithTenant
 * builds its data through API calls instead of forms.
 */
package kd.bos.mc.kms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.PublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.SelfZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 密钥管理模式写入公共配置与 MC 自身 ZooKeeper、历史数据转换；主密钥新建、列表、启停、计划删除（调度任务到时禁用）与取消
 */
class KmsFormTest {

    /**
     * key is "formId" for an edit form or "billFormId" for a list view.
     */
    private static String open(String key, String formId) throws Exception {
        return TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap(key, formId))
                .getJSONObject("state").getString("pageId");
    }

    private static JSONObject set(String pageId, String key, Object value) throws Exception {
        return TestHost.event(pageId, "type", "setValue", "key", key, "value", value);
    }

    private static JSONObject item(String pageId, String bar, String item) throws Exception {
        return TestHost.event(pageId, "type", "itemClick", "key", bar, "item", item);
    }

    /**
     * callBackId picks which pending confirmation the answer belongs to; the config save asks
     * twice, first "savesecond" and then "save".
     */
    private static JSONObject yes(String pageId, String callBackId) throws Exception {
        return TestHost.event(pageId, "type", "confirm", "callBackId", callBackId, "result", "Yes");
    }

    private static String messages(JSONObject state) {
        return state.getJSONArray("messages").toJSONString();
    }

    @Test
    void encrypterModeIsSavedAndStoredSecretsConverted() throws Exception {
        TestHost.url();
        // MC 自身 ZooKeeper 中部署时已有的配置
        SelfZookeeperSender zk = SelfZookeeperSender.getInstance();
        String prop = zk.getCommonPropPath();
        // The tenant data node is "mc.tenant.<host.tenantId>.data" under the common prop path; the
        // same path is rebuilt after conversion to read the result.
        String tenantData = prop + String.format("mc.tenant.%s.data", System.getProperty("host.tenantId"));
        JSONArray tenants = JSONArray.parseArray(zk.getData(tenantData));
        // Only the first instance of the first tenant gets a password, encoded with the current
        // encrypter so conversion has something to re-encrypt.
        tenants.getJSONObject(0).getJSONArray("instancelist").getJSONObject(0).put("dbpassword", Encrypters.encode("Zk@1"));
        zk.setData(tenantData, tenants.toJSONString());
        // The connection row is inserted with plain SQL using an id from genLongId, and its
        // password is encoded the same way as the ZooKeeper one.
        long conn = DB.genLongId("T_MC_DBCONNECTION");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DBCONNECTION (FID, FNAME, FDBTYPE, FIP, FPORT, FUSERNAME, FPASSWORD)"
                + " VALUES (?, 'conn_mode', 'postgresql', '127.0.0.1', 5432, 'u', ?)", new Object[]{conn, Encrypters.encode("Pg@1")});

        String pageId = open("formId", "mc_kms_config");
        set(pageId, "type", "kdkms");
        set(pageId, "encrypt", "aes256");
        // The mode F7 is given the record with id 3.
        TestHost.event(pageId, "type", "f7", "key", "mode", "ids", new long[]{3});
        item(pageId, "toolbarap", "save");
        yes(pageId, "savesecond");
        // The second confirmation completes the save, and the message says the change takes effect
        // after the management center restarts.
        assertTrue(messages(yes(pageId, "save")).contains("保存成功！重启管理中心后生效"));
        Map<String, String> conf = new HashMap<>();
        for (DynamicObject c : CommonConfService.getValuesByParentNumber("encrypter.properties")) {
            conf.put(c.getString("number"), c.getString("value"));
        }
        // Four settings are joined with "|" so one assertion covers them: type "kdkms" with
        // encrypt "aes256" must give KAESEncrypter, key length 256 and AES/GCM/NoPadding.
        assertEquals("kdkms|kd.bos.encrypt.impl.KAESEncrypter|256|AES/GCM/NoPadding", conf.get("mc.kms.type") + "|"
                + conf.get("kd_bos_encrypt_default") + "|" + conf.get("kd_bos_encrypt_keyLength") + "|" + conf.get("kd_bos_encrypt_aesAlgorithm"));
        String published = zk.getData(prop + "encrypter.properties");
        // mc.kms.type stays in common configuration but must not appear in the published
        // encrypter.properties node.
        assertTrue(published.contains("kd_bos_encrypt_default=kd.bos.encrypt.impl.KAESEncrypter")
                && published.contains("kd_bos_encrypt_keyLength=256") && !published.contains("mc.kms.type"), published);

        item(pageId, "toolbarap", "convert");
        // Conversion is confirmed through its own callBackId "convert".
        assertTrue(messages(yes(pageId, "convert")).contains("历史数据恢复完成"));
        String psd = QueryServiceHelper.queryOne("mc_dbconnection_entity", "password",
                new QFilter[]{new QFilter("id", "=", conn)}).getString("password");
        // The re-encrypted value carries the "{KAES}" prefix yet still decodes to "Pg@1".
        assertTrue(psd.startsWith("{KAES}"), psd);
        assertEquals("Pg@1", Encrypters.decode(psd));
        // The tenant data is read again from ZooKeeper instead of reusing the array written
        // before, so the check sees what conversion wrote.
        String dbpassword = JSONArray.parseArray(zk.getData(prop + String.format("mc.tenant.%s.data", System.getProperty("host.tenantId"))))
                .getJSONObject(0).getJSONArray("instancelist").getJSONObject(0).getString("dbpassword");
        assertTrue(dbpassword.startsWith("{KAES}") && "Zk@1".equals(Encrypters.decode(dbpassword)), dbpassword);
    }

    private static DynamicObject kms(String name) {
        // Looks keys up by name, so each test uses names no other test creates.
        return QueryServiceHelper.queryOne("mc_kms_entity", "id,type,keystatus,enable,note,deletetime",
                new QFilter[]{new QFilter("name", "=", name)});
    }

    /** 列表选中主密钥，点工具栏按钮并确认 */
    private static JSONObject listAction(String listId, int row, String button) throws Exception {
        // The confirmation's callBackId is the button key itself, so one helper serves disablekey,
        // enablekey and undeletekey.
        TestHost.event(listId, "type", "select", "key", "billlistap", "rows", new int[]{row});
        item(listId, "toolbarap", button);
        return yes(listId, button);
    }

    /** 计划删除：在弹出的删除计划页保存（可指定删除时间） */
    private static void planDelete(String listId, int row, Long deleteTime) throws Exception {
        TestHost.event(listId, "type", "select", "key", "billlistap", "rows", new int[]{row});
        JSONArray children = item(listId, "toolbarap", "deletekey").getJSONArray("children");
        // The last entry of the children list is taken as the delete plan page.
        String child = children.getJSONObject(children.size() - 1).getString("pageId");
        // With null the plan keeps the form's default delete time, which the test expects to be
        // seven days out.
        if (deleteTime != null) {
            set(child, "deletetime", deleteTime);
        }
        item(child, "toolbarap", "save");
    }

    /** 经接口新建集群及其租户，返回集群 id */
    private static long clusterWithTenant(String cluster, String clusterName, String tenant, String tenantName) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", cluster);
        p.put("clusterName", clusterName);
        p.put("zkUrl", OutsideServers.getZooKeeperAddress());
        p.put("serviceUrl", "http://127.0.0.1:18091/ierp");
        p.put("description", "kms");
        // EditCluster with operation "new" creates the cluster; the map is then cleared and reused
        // for CreateTenantService, which ties the tenant to the cluster through envNum.
        TestHost.api("EditCluster", p);
        p.clear();
        p.put("tenantId", tenant);
        p.put("enterpriseName", tenantName);
        p.put("envNum", cluster);
        TestHost.api("CreateTenantService", p);
        // Returns 0 when no environment row has the number.
        return DB.query(DBRoute.base, "SELECT FID FROM T_MC_ENVIRONMENT WHERE FNUMBER = ?", new Object[]{cluster},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void keysAreCreatedListedAndPlannedForDeletion() throws Exception {
        TestHost.url();
        long envId = clusterWithTenant("c_kmsf", "密钥集群", "t_kmsf", "密钥租户");

        String pageId = open("formId", "mc_kms_entity");
        set(pageId, "name", "k_aes");
        TestHost.event(pageId, "type", "f7", "key", "cluster", "ids", new long[]{envId});
        TestHost.event(pageId, "type", "f7", "key", "tenant", "ids", new long[]{TenantService.getTenantIdByNumber("t_kmsf")});
        set(pageId, "encrypt", "aes256");
        TestHost.event(pageId, "type", "f7", "key", "mode", "ids", new long[]{3});
        assertTrue(messages(TestHost.event(pageId, "type", "operation", "key", "save")).contains("保存成功"));
        DynamicObject aes = kms("k_aes");
        // A saved aes256 key reads as type 1, keystatus 1 and enable "1".
        assertEquals("1|1|1", aes.getInt("type") + "|" + aes.getInt("keystatus") + "|" + aes.getString("enable"));

        pageId = open("formId", "mc_kms_entity");
        set(pageId, "name", "k_custom");
        set(pageId, "type", 2);
        // A type 2 key is refused until the agreement box is ticked, after which customconfig and
        // kmsimpl are filled and the save succeeds.
        assertTrue(messages(TestHost.event(pageId, "type", "operation", "key", "save")).contains("请勾选“我已仔细阅读自定义密钥参考文档”"));
        set(pageId, "agreement", true);
        set(pageId, "customconfig", "{\"key\":\"k1\"}");
        set(pageId, "kmsimpl", "com.example.KeyManager");
        assertTrue(messages(TestHost.event(pageId, "type", "operation", "key", "save")).contains("保存成功"));

        JSONObject list = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("billFormId", "mc_kms_entity"))
                .getJSONObject("state");
        String listId = list.getString("pageId");
        // Rows come from the open response itself; the k_aes row's keyfile column shows the tenant
        // number t_kmsf.
        JSONArray rows = list.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        // row stays -1 if no k_aes row is listed.
        int row = -1;
        for (int i = 0; i < rows.size(); i++) {
            if ("k_aes".equals(rows.getJSONObject(i).getString("name"))) {
                row = i;
                assertEquals("t_kmsf", rows.getJSONObject(i).getString("keyfile"));
            }
        }
        assertTrue(rows.stream().anyMatch(r -> "k_custom".equals(((JSONObject) r).getString("name"))));

        // disablekey sets keystatus 2 and enablekey sets it back to 1; the key is disabled again
        // before the delete plan is made.
        listAction(listId, row, "disablekey");
        assertEquals(2, kms("k_aes").getInt("keystatus"));
        listAction(listId, row, "enablekey");
        assertEquals(1, kms("k_aes").getInt("keystatus"));
        listAction(listId, row, "disablekey");

        // 7 天后删除
        long now = System.currentTimeMillis();
        planDelete(listId, row, null);
        aes = kms("k_aes");
        assertEquals(4, aes.getInt("keystatus"));
        // The gap in milliseconds is divided by 86400000, one day, and rounded: a plan seven days
        // out gives 604800000 / 86400000 = 7.0, which rounds to 7.
        assertEquals(7, Math.round((aes.getDate("deletetime").getTime() - now) / 86400000.0));
        // While a plan is pending keystatus is 4 and note holds JSON with a planId; undeletekey
        // returns status 2 and clears note, so the joined value is "2|".
        assertTrue(JSONObject.parseObject(aes.getString("note")).containsKey("planId"));
        listAction(listId, row, "undeletekey");
        assertEquals("2|", kms("k_aes").getInt("keystatus") + "|" + kms("k_aes").getString("note"));

        // 取消后到时不再删除；未取消的到时由调度任务禁用
        planDelete(listId, row, System.currentTimeMillis() + 1000);
        listAction(listId, row, "undeletekey");
        Thread.sleep(2000);
        assertEquals("1", kms("k_aes").getString("enable"));
        // This plan is left in place, and after 2.5 seconds the scheduled job must have set enable
        // to "0", so the test depends on the job running within that time.
        planDelete(listId, row, System.currentTimeMillis() + 1000);
        Thread.sleep(2500);
        assertEquals("0", kms("k_aes").getString("enable"));
    }

    @Test
    void usedKeyCannotUnbindAllTenants() throws Exception {
        TestHost.url();
        long envId = clusterWithTenant("c_kmsu", "密钥集群U", "t_kmsu", "密钥租户U");
        long tenantId = TenantService.getTenantIdByNumber("t_kmsu");
        String pageId = open("formId", "mc_kms_entity");
        set(pageId, "name", "k_used");
        TestHost.event(pageId, "type", "f7", "key", "cluster", "ids", new long[]{envId});
        TestHost.event(pageId, "type", "f7", "key", "tenant", "ids", new long[]{tenantId});
        set(pageId, "encrypt", "aes256");
        TestHost.event(pageId, "type", "f7", "key", "mode", "ids", new long[]{3});
        assertTrue(messages(TestHost.event(pageId, "type", "operation", "key", "save")).contains("保存成功"));

        // 租户的数据中心在该主密钥下获取工作密钥
        long dc = DB.genLongId("T_MC_DATACENTER");
        // The data center row is inserted with plain SQL and tied to the tenant's id.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTER (FID, FNUMBER, FTENANTID) VALUES (?, 't_kmsu_dc', ?)", new Object[]{dc, tenantId});
        Map<String, Object> p = new HashMap<>();
        p.put("tenantId", "t_kmsu");
        p.put("dcId", dc);
        // The public key from GeneratePublicKeyService encrypts the schema id sent to
        // GenerateDataKeyService, and the test expects errorcode 100 from that call.
        PublicKey puk = RSAEncrypterUtil.getPublicKey(TestHost.api("GeneratePublicKeyService", p).getJSONObject("data").getString("publicKey"));
        p.put("schemaId", RSAEncrypterUtil.encrypt("schema_kmsu", puk));
        assertEquals(100, TestHost.api("GenerateDataKeyService", p).getIntValue("errorcode"));

        // 再打开主密钥，清空全部租户后保存：应拒绝解除绑定
        Map<String, Object> edit = new HashMap<>();
        edit.put("formId", "mc_kms_entity");
        // pkId opens the existing key for editing instead of a new one.
        edit.put("pkId", kms("k_used").getLong("id"));
        pageId = TestHost.post(TestHost.ADMIN, "/form/open", edit).getJSONObject("state").getString("pageId");
        set(pageId, "tenant", null);
        String refused = messages(TestHost.event(pageId, "type", "operation", "key", "save"));
        assertTrue(refused.contains("密钥在[t_kmsu]租户已被引用，无法解除绑定"), refused);
    }
}
