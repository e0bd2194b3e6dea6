package kd.bos.mc.api.service;

import static kd.bos.mc.api.service.ClusterApiTest.newCluster;
import static kd.bos.mc.api.service.ClusterApiTest.newTenant;
import static kd.bos.mc.api.service.DataCenterApiTest.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.outside.DataOneServer;
import kd.bos.host.outside.LicenseServer;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 公有云租户下载许可由许可服务拒绝，导入的许可被许可库拒绝；苍穹取许可时租户报给 DATA1
 */
class LicenseApiTest {

    @Test
    void licencesAreRefusedAndTheTenantIsReported() throws Exception {
        newCluster("c_lic", "许可集群");
        newTenant("t_lic", "c_lic");
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants", "licensesource,prodinstcode,joinimprovement",
                new QFilter[]{new QFilter("billno", "=", "t_lic")});
        // These three fields are saved before any call, because the download path and the report
        // both depend on them.
        tenant.set("licensesource", "1");
        tenant.set("prodinstcode", "P_LIC");
        tenant.set("joinimprovement", true);
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        String signature = TenantService.getTenantByTenantNumber("t_lic").getSignature();

        assertEquals("租户[t_lic]下载许可失败：下载许可失败：许可服务拒绝：租户[t_lic]没有可签发的许可",
                api("LicenseAPIService", "tenantId", "t_lic").getString("description"));
        // The logged path joins tenant number, signature and product code, so the test can tell
        // this tenant's request apart.
        assertTrue(LicenseServer.requests().stream()
                .anyMatch(r -> r.path.equals("/license/public/t_lic/" + signature + "/P_LIC")));
        assertEquals("租户[t_lic]更新许可失败：许可解析失败，详情请查看日志",
                api("ImportLicenseService", "tenantNum", "t_lic", "license", "[cosmic]\nSoftwareCode=" + signature)
                        .getString("description"));

        JSONObject rs = api("LicenseFileAPIService", "tenantId", "t_lic");
        assertEquals("[]", rs.getJSONArray("data").toJSONString());
        JSONObject reported = DataOneServer.tenant("t_lic");
        assertEquals("t_lic租户", reported.getString("company"));
        // The tenant's signature is reported as software_number.
        assertEquals(signature, reported.getString("software_number"));
    }
}
