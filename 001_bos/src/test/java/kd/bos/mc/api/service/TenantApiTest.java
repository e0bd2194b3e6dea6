/*
 * Checks the tenant APIs against the mc_tenants data and the cluster's ZooKeeper. rows reads two
 * fields of a tenant's entries into a sorted map, so the asserted strings have a fixed order. The
 * first test creates a tenant with languages and a time zone, updates its name, cluster, domain
 * and languages, and replaces its config entries. The second adds languages, reads the
 * i18n.language node the service writes, and copies the tenant to another cluster. The third
 * checks refusal messages for duplicate, over-long, missing or invalid input, and that a refused
 * config leaves no entries.
 */
package kd.bos.mc.api.service;

import static kd.bos.mc.api.service.ClusterApiTest.newCluster;
import static kd.bos.mc.api.service.DataCenterApiTest.api;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 接口新建租户（带语言）、编辑、复制租户、更新租户配置，启用语言并写入集群的 ZooKeeper
 */
class TenantApiTest {

    /**
     * fields must name two fields separated by a comma; the first becomes the map key and the
     * second its value. Rows whose key is null are skipped, so a tenant with no entries gives {}.
     * A repeated key keeps the last value, and TreeMap orders keys, e.g. en_US before zh_CN.
     */
    private static Map<String, String> rows(String tenant, String fields) {
        Map<String, String> rs = new TreeMap<>();
        for (DynamicObject o : QueryServiceHelper.query("mc_tenants", "billno," + fields,
                new QFilter[]{new QFilter("billno", "=", tenant)})) {
            String[] f = fields.split(",");
            if (o.get(f[0]) != null) {
                rs.put(o.getString(f[0]), o.getString(f[1]));
            }
        }
        return rs;
    }

    @Test
    void tenantIsCreatedWithLanguagesThenEditedAndConfigured() throws Exception {
        newCluster("c_ten_a", "租户集群A");
        newCluster("c_ten_b", "租户集群B");
        // languageIDs is a comma list with a space, "2, 1"; the asserts show 2 maps to en_US and 1
        // to zh_CN.
        assertEquals(100, api("CreateTenantService", "tenantId", "t_ten", "enterpriseName", "租户甲",
                "envNum", "c_ten_a", "languageIDs", "2, 1", "timeZoneId", 1).getIntValue("errorcode"));
        // 首个语言为默认语言；集群、时区按基础资料路径查询
        assertEquals("{en_US=true, zh_CN=false}", rows("t_ten", "languageentry.langnumber,languageentry.isdefault").toString());
        assertEquals("{c_ten_a=Asia/Shanghai}", rows("t_ten", "cluster.number,timezone.number").toString());

        JSONObject data = new JSONObject();
        data.put("enterpriseName", "租户乙");
        data.put("timeZoneId", 1);
        data.put("envNum", "c_ten_b");
        data.put("domainName", "t.example.com");
        // languageIDs "3" replaces the whole list, leaving only zh_TW, which becomes the default.
        assertEquals(100, api("UpdateTenantService", "tenantId", "t_ten", "data", data, "languageIDs", "3")
                .getIntValue("errorcode"));
        assertEquals("{zh_TW=true}", rows("t_ten", "languageentry.langnumber,languageentry.isdefault").toString());
        long envB = EnvironmentService.getEnvironmentId("c_ten_b");
        // The tenant now belongs to cluster c_ten_b and is listed there under its new name.
        assertEquals("{t_ten=租户乙}", TenantService.listTenantName(envB).toString());
        assertEquals("t.example.com", TenantService.getTenantByTenantNumber("t_ten").getDomainName());

        Map<String, String> conf = new TreeMap<>();
        conf.put("a.key", "1");
        // The first call's result is not checked; it only stores a.key=1 so the second call can
        // overwrite it and add b.key.
        api("UpdateTenantConf", "tenantNumber", "t_ten", "configs", conf);
        conf.put("a.key", "2");
        conf.put("b.key", "3");
        assertEquals(100, api("UpdateTenantConf", "tenantNumber", "t_ten", "configs", conf).getIntValue("errorcode"));
        assertEquals("{a.key=2, b.key=3}", rows("t_ten", "entryentity1.key,entryentity1.value").toString());
    }

    @Test
    void languagesGoToTheClusterZooKeeperAndTenantIsCopied() throws Exception {
        newCluster("c_lang", "语言集群");
        api("CreateTenantService", "tenantId", "t_lang", "enterpriseName", "语言租户", "envNum", "c_lang");
        // Added languages keep the existing zh_CN default; en_US and zh_TW join as non-default.
        assertEquals(100, api("AddLanguageService", "clusterNum", "c_lang", "tenantId", "t_lang",
                "languages", Arrays.asList("en_US", "zh_TW")).getIntValue("errorcode"));
        assertEquals("{en_US=false, zh_CN=true, zh_TW=false}",
                rows("t_lang", "languageentry.langnumber,languageentry.isdefault").toString());
        // The service writes i18n.language as a JSON array; the first element holds this tenant,
        // with zh_CN first and the added languages after it in request order.
        JSONObject node = JSON.parseArray(new DefaultZookeeperSender(EnvironmentService.getEnvironmentId("c_lang"))
                .getCommonPropData("i18n.language")).getJSONObject(0);
        assertEquals("t_lang|[\"zh_CN\",\"en_US\",\"zh_TW\"]", node.getString("tenantId") + "|"
                + node.getJSONArray("language").toJSONString());
        // A code outside the supported set is refused by name.
        assertEquals("不支持启用的语言编码[fr_FR]", api("AddLanguageService", "clusterNum", "c_lang", "tenantId", "t_lang",
                "languages", Collections.singletonList("fr_FR")).getString("description"));

        newCluster("c_lang2", "语言集群二");
        // The copy keeps the source's languages and enterprise name under the new number and
        // cluster; copying to the same number again is refused.
        assertEquals(100, api("CopyTenant", "oldTenantNumber", "t_lang", "tenantNumber", "t_lang2",
                "clusterNumber", "c_lang2").getIntValue("errorcode"));
        assertEquals("{en_US=false, zh_CN=true, zh_TW=false}",
                rows("t_lang2", "languageentry.langnumber,languageentry.isdefault").toString());
        assertEquals("{t_lang2=语言租户}", TenantService.listTenantName(EnvironmentService.getEnvironmentId("c_lang2")).toString());
        assertEquals("租户编码[t_lang2]已存在，不能重复", api("CopyTenant", "oldTenantNumber", "t_lang",
                "tenantNumber", "t_lang2", "clusterNumber", "c_lang2").getString("description"));
    }

    @Test
    void tenantRulesRefuseBadRequests() throws Exception {
        newCluster("c_ten_r", "租户规则集群");
        api("CreateTenantService", "tenantId", "t_ten_r", "enterpriseName", "规则租户", "envNum", "c_ten_r");
        assertEquals("该租户编码[t_ten_r]已存在。", api("CreateTenantService", "tenantId", "t_ten_r",
                "enterpriseName", "x", "envNum", "c_ten_r").getString("description"));
        // "t_" plus 31 digits is 33 characters, over the 30 limit.
        assertEquals("参数[tenantId]的值超出指定长度[30]", api("CreateTenantService", "tenantId",
                "t_0123456789012345678901234567890", "enterpriseName", "x", "envNum", "c_ten_r").getString("description"));
        // 未传语言时默认简体中文
        assertEquals("{zh_CN=true}", rows("t_ten_r", "languageentry.langnumber,languageentry.isdefault").toString());

        JSONObject data = new JSONObject();
        data.put("enterpriseName", "规则租户");
        data.put("envNum", "c_ten_r");
        // An unknown tenant is reported before the missing time zone, and only then is the
        // time-zone id looked up.
        assertEquals("该编号[t_none]的租户不存在。", api("UpdateTenantService", "tenantId", "t_none", "data", data)
                .getString("description"));
        assertEquals("时区信息不能为空", api("UpdateTenantService", "tenantId", "t_ten_r", "data", data)
                .getString("description"));
        data.put("timeZoneId", 99);
        assertEquals("该编码[99]的时区不存在。", api("UpdateTenantService", "tenantId", "t_ten_r", "data", data)
                .getString("description"));

        Map<String, String> conf = new TreeMap<>();
        conf.put("k", "v");
        assertEquals("该编号[t_none]的租户信息不存在。", api("UpdateTenantConf", "tenantNumber", "t_none",
                "configs", conf).getString("description"));
        // The key is "k" plus 51 digits, 52 characters in all, over the 50 limit.
        conf.put("k012345678901234567890123456789012345678901234567890", "v");
        assertEquals("key为[k012345678901234567890123456789012345678901234567890]的租户配置信息长度超过50。",
                api("UpdateTenantConf", "tenantNumber", "t_ten_r", "configs", conf).getString("description"));
        // "k" was valid, yet nothing is stored, so the whole request is refused.
        assertEquals("{}", rows("t_ten_r", "entryentity1.key,entryentity1.value").toString());
    }
}
