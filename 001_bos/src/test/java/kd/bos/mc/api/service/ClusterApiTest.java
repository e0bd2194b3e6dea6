package kd.bos.mc.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.TestHost;

import org.junit.jupiter.api.Test;

/**
 * J01/J21：接口新建集群与租户，MC信息接口从库中列出
 */
class ClusterApiTest {

    static JSONObject newCluster(String number, String name) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", number);
        p.put("clusterName", name);
        p.put("zkUrl", "127.0.0.1:2181");
        p.put("serviceUrl", "http://127.0.0.1:8080/ierp");
        p.put("description", "test");
        return TestHost.api("EditCluster", p);
    }

    static JSONObject newTenant(String number, String cluster) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("tenantId", number);
        p.put("enterpriseName", number + "租户");
        p.put("envNum", cluster);
        return TestHost.api("CreateTenantService", p);
    }

    @Test
    void createdClusterIsListedWithItsTenants() throws Exception {
        assertEquals(100, newCluster("c_info", "信息集群").getIntValue("errorcode"));
        assertEquals(100, newTenant("t_info", "c_info").getIntValue("errorcode"));

        JSONArray data = TestHost.api("GetMcInfoService", new HashMap<>()).getJSONArray("data");
        JSONObject item = data.stream().map(o -> (JSONObject) o)
                .filter(o -> "c_info".equals(o.getString("clusterNumber"))).findFirst().get();
        assertEquals("127.0.0.1:2181", item.getString("zkUrl"));
        assertEquals("[\"t_info\"]", item.getJSONArray("tenantNumber").toJSONString());
    }

    @Test
    void clusterRulesRefuseBadRequests() throws Exception {
        assertEquals(100, newCluster("c_dup", "重复集群").getIntValue("errorcode"));
        assertEquals("集群名称或编码已经存在", newCluster("c_dup", "另一集群").getString("description"));

        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", "c_missing");
        assertEquals("有必填参数为空或没传", TestHost.api("EditCluster", p).getString("description"));

        assertEquals("该编码[c_none]的集群不存在。", newTenant("t_none", "c_none").getString("description"));
    }

    @Test
    void normalUserIsRefusedOnWhiteListApis() throws Exception {
        TestHost.url();
        DB.execute(DBRoute.base, "INSERT INTO T_MC_USER (FID, FNUMBER, FISADMIN, FISGUEST) VALUES (?, ?, ?, ?)",
                new Object[]{901L, "normal_user", "0", "0"});
        JSONObject rs = TestHost.post("normal_user", "/kapi/app/mc/GetMcInfoService", new HashMap<>());
        assertEquals(601, rs.getIntValue("errorcode"));
        assertEquals("未授权访问该接口，请联系管理员", rs.getString("description"));
    }
}
