/*
 * Drives the management-console APIs through TestHost.api and checks both the JSON reply and the
 * rows left in the base database. newCluster and newTenant are shared builders, also used by the
 * data-center tests: newCluster registers a cluster that points at the test host's ZooKeeper and
 * HTTP ports, and newTenant attaches a tenant to a cluster by number, so the cluster must exist
 * first. The cluster and confs helpers read results back through the ORM query helper or raw SQL
 * and flatten them into strings, so a whole record can be checked with one assertEquals. Each test
 * here uses its own cluster numbers.
 */
package kd.bos.mc.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 接口新建、修改、复制、删除集群与其配置，新建租户，MC信息接口从库中列出
 */
class ClusterApiTest {

    /**
     * Sends operation new with every field the create path checks and returns the reply unchecked,
     * so callers can assert on errorcode or on the refusal description, as the duplicate-number
     * case does.
     */
    static JSONObject newCluster(String number, String name) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", number);
        p.put("clusterName", name);
        // 集群的 ZooKeeper 为测试宿主所起的，根路径自有；服务地址为 mservice 替身
        p.put("zkUrl", zkUrl());
        p.put("zkPath", "/cosmic");
        // The service address is the test host's own outside.http.port under /ierp.
        p.put("serviceUrl", "http://127.0.0.1:" + TestHost.setting("outside.http.port") + "/ierp");
        p.put("description", "test");
        return TestHost.api("EditCluster", p);
    }

    /**
     * Kept as a method so GetMcInfoService's zkUrl can be compared with exactly the string
     * newCluster stored; the port setting is read on each call.
     */
    static String zkUrl() throws Exception {
        return "127.0.0.1:" + TestHost.setting("outside.zk.port");
    }

    /**
     * tenantId is also the tenant number, and envNum must be an existing cluster number, or the
     * reply carries the cluster-not-found description checked in clusterRulesRefuseBadRequests.
     */
    static JSONObject newTenant(String number, String cluster) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("tenantId", number);
        p.put("enterpriseName", number + "租户");
        p.put("envNum", cluster);
        return TestHost.api("CreateTenantService", p);
    }

    @Test
    void createdClusterIsListedWithItsTenants() throws Exception {
        // Both setup calls are asserted because the listing below finds c_info only after the
        // create succeeds, and tenantNumber lists t_info only once the tenant is linked.
        assertEquals(100, newCluster("c_info", "信息集群").getIntValue("errorcode"));
        assertEquals(100, newTenant("t_info", "c_info").getIntValue("errorcode"));

        // The list covers every cluster in the shared database, so the item is picked by
        // clusterNumber; findFirst().get() throws NoSuchElementException if c_info is absent,
        // failing the test.
        JSONArray data = TestHost.api("GetMcInfoService", new HashMap<>()).getJSONArray("data");
        JSONObject item = data.stream().map(o -> (JSONObject) o)
                .filter(o -> "c_info".equals(o.getString("clusterNumber"))).findFirst().get();
        assertEquals(zkUrl(), item.getString("zkUrl"));
        // Compared as serialized JSON, so any second tenant on c_info would fail the check.
        assertEquals("[\"t_info\"]", item.getJSONArray("tenantNumber").toJSONString());
    }

    @Test
    void clusterRulesRefuseBadRequests() throws Exception {
        assertEquals(100, newCluster("c_dup", "重复集群").getIntValue("errorcode"));
        // Only the number repeats here, with a different name, and the request is still refused.
        assertEquals("集群名称或编码已经存在", newCluster("c_dup", "另一集群").getString("description"));

        // Only operation and clusterNumber are sent; name, zkUrl and the rest are absent to reach
        // the required-parameter check.
        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", "c_missing");
        assertEquals("有必填参数为空或没传", TestHost.api("EditCluster", p).getString("description"));

        assertEquals("该编码[c_none]的集群不存在。", newTenant("t_none", "c_none").getString("description"));
    }

    /** 按路径查集群及其配置项：名称|zk|类型|启用|配置项编码 */
    private static String cluster(String number) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity",
                "name,zkurl,envtype,enable,entryentity.confproperty.number as conf",
                new QFilter[]{new QFilter("number", "=", number)});
        return env == null ? null : String.join("|", env.getString("name"), env.getString("zkurl"),
                env.getString("envtype"), env.getString("enable"), env.getString("conf"));
    }

    @Test
    void clusterIsModifiedCopiedAndDeleted() throws Exception {
        newCluster("c_mod", "修改集群");
        Map<String, Object> p = new HashMap<>();
        // The modify request changes only name, zkUrl and type; zkPath, serviceUrl and description
        // are not sent.
        p.put("operation", "modify");
        p.put("clusterNumber", "c_mod");
        p.put("clusterName", "改名集群");
        p.put("zkUrl", "127.0.0.2:2181");
        p.put("type", "prod");
        assertEquals(100, TestHost.api("EditCluster", p).getIntValue("errorcode"));
        // 新集群继承必须继承的公共配置(domain.contextUrl)
        assertEquals("改名集群|127.0.0.2:2181|prod|1|domain.contextUrl", cluster("c_mod"));

        // p is reused with the name of a second cluster, c_mod2, so modify hits the
        // name-uniqueness check.
        p.put("clusterName", "重名集群");
        newCluster("c_mod2", "重名集群");
        assertEquals("集群名称[重名集群]已存在", TestHost.api("EditCluster", p).getString("description"));
        // The name is dropped so the next request can fail only on the unknown type qa.
        p.remove("clusterName");
        p.put("type", "qa");
        assertEquals("传入的集群类型qa不存在", TestHost.api("EditCluster", p).getString("description"));
        // Copying under c_mod's current name is refused with 602; the retry with a fresh name
        // succeeds, and the copy carries zkUrl, type, enable flag and the inherited config entry.
        Map<String, Object> copy = new HashMap<>();
        copy.put("oldClusterNumber", "c_mod");
        copy.put("clusterNumber", "c_copy");
        copy.put("clusterName", "改名集群");
        assertEquals(602, TestHost.api("CopyCluster", copy).getIntValue("errorcode"));
        copy.put("clusterName", "复制集群");
        assertEquals(100, TestHost.api("CopyCluster", copy).getIntValue("errorcode"));
        assertEquals("复制集群|127.0.0.2:2181|prod|1|domain.contextUrl", cluster("c_copy"));

        // p still names c_mod; after one delete, the same delete reports the cluster as missing,
        // and an unknown operation is refused.
        p.put("operation", "delete");
        assertEquals(100, TestHost.api("EditCluster", p).getIntValue("errorcode"));
        assertNull(cluster("c_mod"));
        assertEquals("集群[c_mod]不存在", TestHost.api("EditCluster", p).getString("description"));
        p.put("operation", "drop");
        assertEquals("操作类型不存在", TestHost.api("EditCluster", p).getString("description"));
    }

    @Test
    void envConfEntriesAreAddedChangedAndRemoved() throws Exception {
        newCluster("c_conf", "配置集群");
        // The environment id is the FID of T_MC_CONF rows, used by the raw queries below.
        long envId = EnvironmentService.getEnvironmentId("c_conf");
        Map<String, Object> p = new HashMap<>();
        p.put("clusterNumber", "c_conf");
        p.put("operation", "new");
        p.put("config", Collections.singletonMap("mc.server.url", "http://mc"));
        assertEquals(100, TestHost.api("EditEnvConf", p).getIntValue("errorcode"));
        // 加密的公共配置项入库时加密
        DB.execute(DBRoute.base, "INSERT INTO T_MC_COMMONCONF (FID, FNUMBER, FPARENT, FISLEAF, FINHERITNATURE, FISENCRYPT)"
                + " VALUES (8103, 't1.secret', '606411542828681220', '1', '2', '1')", null);
        // The common item inserted above has FID 8103, so its stored value is found below by
        // FCONFPROPERTY = 8103; this call's reply is not checked.
        p.put("config", Collections.singletonMap("t1.secret", "pw"));
        TestHost.api("EditEnvConf", p);
        // Yields null when no row exists; the stored value must differ from pw and decode back to
        // it through Encrypters.
        String secret = DB.query(DBRoute.base, "SELECT FVALUE FROM T_MC_CONF WHERE FID = ? AND FCONFPROPERTY = 8103",
                new Object[]{envId}, rs -> rs.next() ? rs.getString(1) : null);
        assertNotEquals("pw", secret);
        assertEquals("pw", Encrypters.decode(secret));
        // domain.contextUrl is modified in place because the cluster inherited it at creation.
        p.put("operation", "modify");
        p.put("config", Collections.singletonMap("domain.contextUrl", "http://ctx"));
        assertEquals(100, TestHost.api("EditEnvConf", p).getIntValue("errorcode"));
        assertEquals("http://ctx", EnvironmentService.getDomainContextUrl(envId));
        // Rows come in FSEQ order: the inherited entry first, then the two added in this test.
        assertEquals("[domain.contextUrl=http://ctx, mc.server.url=http://mc, t1.secret=" + secret + "]", confs(envId));

        p.put("operation", "delete");
        p.put("config", Collections.singletonMap("mc.server.url", ""));
        assertEquals(100, TestHost.api("EditEnvConf", p).getIntValue("errorcode"));
        assertEquals("[domain.contextUrl=http://ctx, t1.secret=" + secret + "]", confs(envId));
        // Repeating the same delete fails because the entry is already gone.
        assertEquals("部分配置项[mc.server.url]在集群配置中不存在", TestHost.api("EditEnvConf", p).getString("description"));
        p.put("operation", "new");
        p.put("config", Collections.singletonMap("no.such.key", "1"));
        assertEquals("部分配置项[no.such.key]在公共配置项中不存在", TestHost.api("EditEnvConf", p).getString("description"));
    }

    /**
     * Joins each cluster config row to its common item for the number and renders List.toString,
     * e.g. "[a=1, b=2]", or "[]" when there are none.
     */
    private static String confs(long envId) {
        return DB.query(DBRoute.base, "SELECT C.FNUMBER, E.FVALUE FROM T_MC_CONF E INNER JOIN T_MC_COMMONCONF C"
                + " ON C.FID = E.FCONFPROPERTY WHERE E.FID = ? ORDER BY E.FSEQ", new Object[]{envId}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1) + "=" + rs.getString(2));
                    }
                    return l.toString();
                });
    }

    @Test
    void normalUserIsRefusedOnWhiteListApis() throws Exception {
        TestHost.url();
        // Inserts user 901 directly with both FISADMIN and FISGUEST set to '0'; posting to
        // GetMcInfoService as that user is then expected to return 601.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_USER (FID, FNUMBER, FISADMIN, FISGUEST) VALUES (?, ?, ?, ?)",
                new Object[]{901L, "normal_user", "0", "0"});
        JSONObject rs = TestHost.post("normal_user", "/kapi/app/mc/GetMcInfoService", new HashMap<>());
        assertEquals(601, rs.getIntValue("errorcode"));
        assertEquals("未授权访问该接口，请联系管理员", rs.getString("description"));
    }
}
