/*
 * Exercises the data-center APIs: split-database keys, data-center templates, creating data
 * centers and adding databases, enabling, publishing to the cluster's ZooKeeper, and reading the
 * result back through the login-info APIs. The @BeforeAll step creates keys t1sys and t1fi,
 * template tpl_t1 mapping sys to t1sys, and connection CONN written straight into
 * T_MC_DBCONNECTION; newDc and enabledDc rely on the template id and connection it leaves behind.
 * enabledDc follows the order the service requires before it allows enabling: cluster, tenant,
 * default data center, an extra database, the synchronised flag set by SQL, then the status
 * change. The api and templateId helpers are also used by DataCenterDbApiTest.
 */
package kd.bos.mc.api.service;

import static kd.bos.mc.api.service.ClusterApiTest.newCluster;
import static kd.bos.mc.api.service.ClusterApiTest.newTenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.TestHost;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.common.entity.UpgradeDcInfo;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 分库标识、模板；接口建数据中心、加分库、启停；登录信息接口读出数据中心
 */
class DataCenterApiTest {

    /**
     * Fixed id of the connection row inserted in setup, passed both as dbId and as DBConnectionId.
     */
    private static final long CONN = 8101L;
    /**
     * Set once in setup from tpl_t1's FID.
     */
    private static long template;

    /**
     * kv alternates key and value, e.g. api("X", "a", 1, "b", 2) sends {a=1, b=2}; an odd count
     * throws ArrayIndexOutOfBoundsException at kv[i + 1], a non-String key throws
     * ClassCastException, and a repeated key keeps the last value.
     */
    static JSONObject api(String api, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return TestHost.api(api, p);
    }

    /**
     * sql is the FROM tail, table plus WHERE clause, appended after SELECT COUNT(*) FROM; 0 is
     * returned if no row comes back.
     */
    private static long count(String sql, Object... params) {
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM " + sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** 分库标识、模板（EditDbKeyService / EditDbCenterTemplateService）；数据库连接直接入库（建连接接口要连真实数据库） */
    @BeforeAll
    static void templateAndConnection() throws Exception {
        // Replies from setup are not checked; a clash with keys from an earlier run would go
        // unnoticed here.
        api("EditDbKeyService", "key", "t1sys", "name", "系统库");
        api("EditDbKeyService", "key", "t1fi", "name", "财务库");
        api("EditDbCenterTemplateService", "number", "tpl_t1", "operation", "new", "name", "模板",
                "dbinfo", Collections.singletonMap("sys", "t1sys"));
        template = templateId("tpl_t1");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DBCONNECTION (FID, FNAME, FDBTYPE, FIP, FPORT, FUSERNAME, FPASSWORD)"
                + " VALUES (?, 'conn_t1', 'postgresql', '127.0.0.1', 5432, 'u', 'p')", new Object[]{CONN});
        DeployCacheManager.clearCache();
    }

    /**
     * Returns 0 when no template has the number.
     */
    static long templateId(String number) {
        return DB.query(DBRoute.base, "SELECT FID FROM T_MC_DBCENTERTEMPLATE WHERE FNUMBER = ?", new Object[]{number},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * The reply's data.centerId holds the new id, and data.dataBaseList names instances
     * <number>_<key>, e.g. dc_a_t1sys.
     */
    private static JSONObject newDc(String tenant, String number, boolean isDefault) throws Exception {
        return api("CreateDataCenterService", "tenantId", tenant, "dataCenterNum", number, "dataCenterName", number + "名",
                "adminPhone", "13800000000", "templateId", template, "DBConnectionId", CONN, "isDefault", isDefault);
    }

    /**
     * Enabling refuses a data center that is not synchronised, as
     * dataCenterIsCreatedGivenDatabasesAndEnabled shows, so FHASYNCHRONIZED is set by SQL first;
     * the result has t1sys from the template and t1fi added here.
     */
    private static long enabledDc(String cluster, String tenant, String number) throws Exception {
        newCluster(cluster, cluster + "名");
        newTenant(tenant, cluster);
        long dc = newDc(tenant, number, true).getJSONObject("data").getLongValue("centerId");
        api("AddDataBaseService", "dcId", dc, "dbId", CONN, "dbKey", "t1fi", "dbSchema", number + "_fi");
        DB.execute(DBRoute.base, "UPDATE T_MC_DATACENTER SET FHASYNCHRONIZED = '1' WHERE FID = ?", new Object[]{dc});
        api("EditDbCenterStatus", "dcId", dc, "status", true);
        return dc;
    }

    @Test
    void keyInUseInsideAListIsRefused() throws Exception {
        api("EditDbKeyService", "key", "t6a", "name", "甲库");
        api("EditDbKeyService", "key", "t6b", "name", "乙库");
        // A duplicate key is refused, while modifying a key that nothing uses is accepted.
        assertEquals("分库标识[t6a]已存在", api("EditDbKeyService", "key", "t6a", "name", "x").getString("description"));
        assertEquals(100, api("EditDbKeyService", "key", "t6b", "name", "乙库二", "operation", "modify").getIntValue("errorcode"));

        newCluster("c_key", "分库标识集群");
        newTenant("t_key", "c_key");
        long dc = newDc("t_key", "dc_key", true).getJSONObject("data").getLongValue("centerId");
        api("EditDbKeyService", "key", "t6c", "name", "丙库");
        // One database is linked to three keys through a comma list, so each key becomes in use;
        // modifying t6c is then refused.
        api("AddDataBaseService", "dcId", dc, "dbId", CONN, "dbKey", "t6a,t6c,t6b", "dbSchema", "dc_key_ab");
        assertEquals("存在数据中心[" + dc + "]已关联该标识，不可修改", api("EditDbKeyService", "key", "t6c", "name", "丙",
                "operation", "modify").getString("description"));
        // 预置标识 1..7 的 id 只是列表中某项的一部分：未被使用，可修改
        long a = DB.query(DBRoute.base, "SELECT FID FROM T_MC_DBKEY WHERE FNUMBER = 't6a'", rs -> rs.next() ? rs.getLong(1) : 0L);
        // Takes the first digit from '1' to '7' in t6a's id, e.g. id 98314 gives "3", and loads
        // the key row with that FID; if no row exists the result is "" and split("/")[1] throws
        // ArrayIndexOutOfBoundsException.
        String preset = String.valueOf(String.valueOf(a).chars().filter(c -> c >= '1' && c <= '7').findFirst().getAsInt() - '0');
        String number = DB.query(DBRoute.base, "SELECT FNUMBER, FNAME FROM T_MC_DBKEY WHERE FID = " + preset,
                rs -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) : "");
        // number is the failure message, so a refusal shows which key was tried.
        assertEquals(100, api("EditDbKeyService", "key", number.split("/")[0], "name", number.split("/")[1],
                "operation", "modify").getIntValue("errorcode"), number);
        assertEquals("存在数据中心[" + dc + "]已关联该标识，不可删除", api("EditDbKeyService", "key", "t6a", "name", "甲",
                "operation", "delete").getString("description"));
    }

    /** 模板的分库：库名=分库标识，及其 masterid 是否为自身 id */
    private static String templateDbs(long id) {
        // A TreeMap sorts by database name so the string is stable, e.g. "{fi=t1fi,t7a,
        // sys=t1sys}"; keys within an entry are joined in collection order, and masterid is
        // appended only when it differs from the template's own id.
        DynamicObject t = DbCenterTemplateService.getTemplate(id);
        Map<String, String> rs = new TreeMap<>();
        for (DynamicObject db : t.getDynamicObjectCollection("entryentity")) {
            rs.put(db.getString("dbname"), db.getDynamicObjectCollection("dbkey").stream()
                    .map(k -> k.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.joining(",")));
        }
        return rs + (t.getLong("masterid") == id ? "" : " masterid=" + t.getLong("masterid"));
    }

    @Test
    void templatesAreAddedChangedListedAndDeleted() throws Exception {
        api("EditDbKeyService", "key", "t7a", "name", "甲库");
        Map<String, String> dbs = new HashMap<>();
        dbs.put("sys", "t1sys");
        // The value has a space after the comma, while the expected output below has none.
        dbs.put("fi", "t1fi, t7a");
        assertEquals(100, api("EditDbCenterTemplateService", "number", "tpl_t7", "operation", "new", "name", "模板七",
                "dbinfo", dbs).getIntValue("errorcode"));
        long id = templateId("tpl_t7");
        assertEquals("{fi=t1fi,t7a, sys=t1sys}", templateDbs(id));
        assertTrue(api("GetTemplateListService").getJSONArray("data").stream()
                .anyMatch(o -> id == ((JSONObject) o).getLongValue("id") && "模板七".equals(((JSONObject) o).getString("name"))));

        // After this modify and the sys delete below, only fi=t7a remains, so modify replaced fi's
        // keys.
        assertEquals(100, api("EditDbCenterTemplateService", "number", "tpl_t7", "operation", "modify",
                "dbinfo", Collections.singletonMap("fi", "t7a")).getIntValue("errorcode"));
        assertEquals("有分库标识不存在", api("EditDbCenterTemplateService", "number", "tpl_t7", "operation", "modify",
                "dbinfo", Collections.singletonMap("fi", "t7none")).getString("description"));
        // delete with dbinfo removes only the sys entry; without dbinfo it removes the template,
        // and repeating that reports the number as missing.
        assertEquals(100, api("EditDbCenterTemplateService", "number", "tpl_t7", "operation", "delete",
                "dbinfo", Collections.singletonMap("sys", "")).getIntValue("errorcode"));
        assertEquals("{fi=t7a}", templateDbs(id));
        assertEquals(100, api("EditDbCenterTemplateService", "number", "tpl_t7", "operation", "delete").getIntValue("errorcode"));
        assertEquals("模板编码不存在", api("EditDbCenterTemplateService", "number", "tpl_t7", "operation", "delete")
                .getString("description"));
    }

    @Test
    void dataCenterIsCreatedGivenDatabasesAndEnabled() throws Exception {
        newCluster("c_dc", "数据中心集群");
        newTenant("t_dc", "c_dc");
        long envId = EnvironmentService.getEnvironmentId("c_dc");
        JSONObject rs = newDc("t_dc", "dc_a", true);
        long dc = rs.getJSONObject("data").getLongValue("centerId");
        assertEquals("dc_a_t1sys", rs.getJSONObject("data").getJSONArray("dataBaseList").getJSONObject(0).getString("dbinstance"));
        // 数据中心经租户关联到集群（QFilter.join + 路径 mc_tenants.cluster）
        assertEquals(Collections.singletonMap(dc, "dc_a名"), DataCenterService.getDcIdNameMap(envId));

        // t1sys is already used through the template, so only t1fi is added; the count confirms
        // one row for t1fi with instance dc_a_fi.
        assertEquals(100, api("AddDataBaseService", "dcId", dc, "dbId", CONN, "dbKey", "t1sys,t1fi", "dbSchema", "dc_a_fi")
                .getIntValue("errorcode"));
        // 只加未用过的标识
        assertEquals(1, count("T_MC_DATACENTER_DB WHERE FDATACENTERID = ? AND FDBID = 't1fi' AND FDBINSTANCE = 'dc_a_fi'", dc));
        // A request whose only key is already used finds no key to add and is refused.
        assertEquals("无可用的分库标识，传入分库标识已使用。", api("AddDataBaseService", "dcId", dc, "dbId", CONN,
                "dbKey", "t1fi", "dbSchema", "dc_a_fi2").getString("description"));
        assertEquals("该编号[t1none]的分库标识不存在。", api("AddDataBaseService", "dcId", dc, "dbId", CONN,
                "dbKey", "t1none", "dbSchema", "dc_a_x").getString("description"));

        // 未初始化不能启用；初始化后启用，原生SQL读出启用的数据中心
        assertEquals("数据中心未初始化，不能启用", api("EditDbCenterStatus", "dcId", dc, "status", true).getString("description"));
        // Set directly, as in enabledDc, so the next enable succeeds.
        DB.execute(DBRoute.base, "UPDATE T_MC_DATACENTER SET FHASYNCHRONIZED = '1' WHERE FID = ?", new Object[]{dc});
        assertEquals(100, api("EditDbCenterStatus", "dcId", dc, "status", true).getIntValue("errorcode"));
        // Map from tenant number to enabled data-center ids.
        assertEquals("{t_dc=[" + dc + "]}", EnvironmentService.getEnableDC(envId).toString());
        assertEquals("不允许对已启用的数据中心进行编辑。", api("AddDataBaseService", "dcId", dc, "dbId", CONN,
                "dbKey", "t1fi", "dbSchema", "dc_a_y").getString("description"));

        // 新的默认数据中心取代旧的默认
        long other = newDc("t_dc", "dc_b", true).getJSONObject("data").getLongValue("centerId");
        // The tenant id, not its number, is passed as a string to find the default.
        assertEquals(other, DataCenterService.getDefaultDataCenter(String.valueOf(TenantService.getTenantIdByNumber("t_dc")))
                .getLong("id"));
        // Creating dc_b again under the same number is refused with 602.
        assertEquals(602, newDc("t_dc", "dc_b", false).getIntValue("errorcode"));
        // The phone check is reported even though dataCenterNum and dataCenterName are not sent.
        assertEquals("电话号码格式不正确：[123]", api("CreateDataCenterService", "tenantId", "t_dc", "adminPhone", "123",
                "templateId", template, "DBConnectionId", CONN).getString("description"));

        assertEquals(100, api("EditDbCenterStatus", "dcId", dc, "status", false).getIntValue("errorcode"));
        assertTrue(EnvironmentService.getEnableDC(envId).isEmpty());
    }

    @Test
    void loginInfoApisReadTheEnabledDataCenter() throws Exception {
        long dc = enabledDc("c_login", "t_login", "dc_login");
        JSONArray all = api("GetDataCenterInfoService", "tenantId", "t_login").getJSONArray("data");
        assertEquals(1, all.size());
        Set<String> routes = new TreeSet<>();
        // The reply spells the key dbinsatnce; routes go into a TreeSet so their order does not
        // matter.
        for (Object o : all.getJSONObject(0).getJSONArray("instancelist")) {
            JSONObject i = (JSONObject) o;
            routes.add(i.getString("routekey") + "@" + i.getString("dbinsatnce") + "@" + i.getString("dburl"));
        }
        // t1sys's instance follows the template naming, t1fi's is the dbSchema passed, and the URL
        // comes from CONN's IP and port.
        assertEquals("[t1fi@dc_login_fi@127.0.0.1:5432, t1sys@dc_login_t1sys@127.0.0.1:5432]", routes.toString());
        JSONObject single = api("GetSingleDataCenterInfoService", "tenantNumber", "t_login").getJSONObject("data");
        assertEquals(String.valueOf(dc), single.getString("datacenterid"));
        assertTrue(single.getBooleanValue("isdefault"));
        assertEquals("t_login", api("GetTenantInfoService", "clusterName", "c_login").getJSONArray("data")
                .getJSONObject(0).getString("tenantnumber"));
        assertEquals("dc_login", api("GetTenantDetailInfoService", "clusterName", "c_login").getJSONArray("data")
                .getJSONObject(0).getJSONArray("datacenters").getJSONObject(0).getString("datacenternumber"));
        assertTrue(api("GetEnvListDetailInfoService").getJSONArray("data").stream()
                .anyMatch(e -> "c_login".equals(((JSONObject) e).getString("number"))));
        JSONObject detail = api("GetDataCenterDetailService", "tenantId", "t_login").getJSONArray("data").getJSONObject(0);
        assertEquals("dc_login名", detail.getString("dcName"));
        assertTrue(detail.getBooleanValue("dcEnable"));
        assertTrue(api("GetEnvAndTenantsInfoService").getJSONArray("data").stream().map(e -> (JSONObject) e)
                .anyMatch(e -> "t_login".equals(e.getString("tenantNum")) && "c_login名".equals(e.getString("envName"))));

        // 升级列表的原生SQL：数据中心(_l)、租户、集群与其域名配置
        api("EditEnvConf", "clusterNumber", "c_login", "operation", "modify",
                "config", Collections.singletonMap("domain.contextUrl", "http://h/{tenantCode}"));
        UpgradeDcInfo info = DataCenterService.getUpgradeDcInfo(String.valueOf(dc), false).get(0);
        assertEquals("dc_login名|t_login|http://h/t_login", info.getName() + "|" + info.getTenant() + "|" + info.getServiceUrl());

        // No tenantId is sent.
        assertEquals("租户编码为空", api("GetDataCenterInfoService").getString("description"));
        // dcId 1 is not a data center of the tenant.
        assertEquals("数据中心列表为空：[tenantId=t_login,dcId=1]", api("GetDataCenterDetailService", "tenantId", "t_login",
                "dcId", 1).getString("description"));
        api("EditDbCenterStatus", "dcId", dc, "status", false);
        JSONObject refused = api("GetSingleDataCenterInfoService", "tenantNumber", "t_login");
        // After disabling, the reply uses errorCode and message keys, and errorCode is the string
        // "612".
        assertEquals("612", refused.getString("errorCode"), refused.toJSONString());
        assertTrue(refused.getString("message").startsWith("租户t_login下，没有可用的数据中心"), refused.toJSONString());
    }

    @Test
    void releasedAndPublishedDataCentersAreReadFromTheClusterZooKeeper() throws Exception {
        long dc = enabledDc("c_pub", "t_pub", "dc_pub");
        long envId = EnvironmentService.getEnvironmentId("c_pub");
        // The cluster number is sent under clusterName.
        assertEquals(100, api("ReleaseClusterService", "clusterName", "c_pub").getIntValue("errorcode"));
        DefaultZookeeperSender zk = new DefaultZookeeperSender(envId);
        // The path is the zkPath set by newCluster, then the cluster number, then
        // config/common/prop/.
        assertEquals("/cosmic/c_pub/config/common/prop/", zk.getCommonPropPath());
        assertEquals(EnvironmentService.getDomainContextUrl(envId), zk.getCommonPropData("domain.contextUrl"));
        // The tenant node holds a JSON array of objects whose datacenterid is the data-center id
        // as a string.
        assertEquals("[\"" + dc + "\"]", datacenterIds(zk.getCommonPropData("mc.tenant.t_pub.data")));
        assertTrue(zk.getCommonPropData("mc.tenant.ids").contains("\"t_pub\""));

        // 新启用的数据中心单独发布，追加到租户的数据中心节点
        long other = newDc("t_pub", "dc_pub2", false).getJSONObject("data").getLongValue("centerId");
        // Same steps as enabledDc, except the new data center is not default; it is then published
        // by itself.
        api("AddDataBaseService", "dcId", other, "dbId", CONN, "dbKey", "t1fi", "dbSchema", "dc_pub2_fi");
        DB.execute(DBRoute.base, "UPDATE T_MC_DATACENTER SET FHASYNCHRONIZED = '1' WHERE FID = ?", new Object[]{other});
        api("EditDbCenterStatus", "dcId", other, "status", true);
        assertEquals(100, api("PublishTenantService", "tenantId", "t_pub", "dcId", other).getIntValue("errorcode"));
        assertEquals("[\"" + dc + "\",\"" + other + "\"]", datacenterIds(zk.getCommonPropData("mc.tenant.t_pub.data")));
        // dcId 1 does not exist.
        assertEquals("该编号[1]的数据中心不存在。", api("PublishTenantService", "tenantId", "t_pub", "dcId", 1)
                .getString("description"));
        // 无分库的数据中心（空模板）不写入节点
        api("EditDbCenterTemplateService", "number", "tpl_empty", "operation", "new", "name", "空模板",
                "dbinfo", Collections.emptyMap());
        // Created without name or isDefault from a template with no databases.
        long empty = api("CreateDataCenterService", "tenantId", "t_pub", "dataCenterNum", "dc_pub3", "adminPhone",
                "13800000000", "templateId", templateId("tpl_empty"), "DBConnectionId", CONN).getJSONObject("data")
                .getLongValue("centerId");
        assertEquals(100, api("PublishTenantService", "tenantId", "t_pub", "dcId", empty).getIntValue("errorcode"));
        // Publishing it twice is accepted both times, and the tenant node still lists only the
        // first two ids.
        assertEquals(100, api("PublishTenantService", "tenantId", "t_pub", "dcId", empty).getIntValue("errorcode"));
        assertEquals("[\"" + dc + "\",\"" + other + "\"]", datacenterIds(zk.getCommonPropData("mc.tenant.t_pub.data")));

        // 按集群从 ZooKeeper 取可用数据中心，列出其分库连接
        JSONObject tenant = api("GetDbConnectListByEnvService", "envNumber", "c_pub", "routeKey", "t1fi")
                .getJSONObject("data").getJSONArray("tenants").getJSONObject(0);
        JSONObject source = tenant.getJSONArray("dbSources").getJSONObject(0);
        assertEquals(CONN + "|127.0.0.1|5432|u", source.getString("dbId") + "|" + source.getString("IP") + "|"
                + source.getString("port") + "|" + source.getString("user"));
        // Instances are sorted so the check does not depend on reply order.
        assertEquals("[\"dc_pub2_fi\",\"dc_pub_fi\"]", source.getJSONArray("dbInstances").stream()
                .map(o -> ((JSONObject) o).getString("instance")).sorted().collect(Collectors.toCollection(JSONArray::new))
                .toJSONString());
        assertEquals("t1fi", api("GetDbInstanceInfoService", "DCID", dc, "routeKey", "t1fi").getJSONObject("data")
                .getString("number"));
    }

    /**
     * Keeps each element's datacenterid in array order and re-serializes, e.g.
     * [{"datacenterid":"5"}] gives ["5"].
     */
    private static String datacenterIds(String data) {
        return JSONArray.parseArray(data).stream().map(o -> ((JSONObject) o).getString("datacenterid"))
                .collect(Collectors.toCollection(JSONArray::new)).toJSONString();
    }
}
