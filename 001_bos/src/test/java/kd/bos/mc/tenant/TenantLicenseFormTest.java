/*
 * Drives the tenant form through two licence paths and checks that each one ends in a refusal
 * message. It opens the form for tenant t_tlic, which Pages.clusterWithDc creates, and clicks
 * toolbar item licenceimport, which must answer with a showUpload action. It then sends a Base64
 * licence file to the hidden upload button, and the licence parser rejects it. The same page is
 * reused for the second path. The tenant's licence source and product instance code are saved
 * straight to its record, and the licenceupload item then reports that the licence service has
 * nothing to issue.
 */
package kd.bos.mc.tenant;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.Pages;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 租户许可：上传的许可文件被许可库拒绝，在线更新被许可服务拒绝
 */
class TenantLicenseFormTest {

    @Test
    void uploadedAndOnlineLicencesAreRefused() throws Exception {
        Pages.clusterWithDc("c_tlic", "127.0.0.1:1", "t_tlic", "dc_tlic");
        // The tenant's id is found by its billno; the form is opened on that id, and the record is
        // later reloaded by it.
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "id",
                new QFilter[]{new QFilter("billno", "=", "t_tlic")});
        JSONObject open = new JSONObject();
        open.put("formId", "mc_tenants");
        open.put("pkId", tenant.getLong("id"));
        String page = Pages.open(ADMIN, open).getString("pageId");
        JSONObject s = Pages.event(ADMIN, page, "type", "itemClick", "key", "tbmain", "item", "licenceimport");
        assertTrue(s.getJSONArray("actions").toJSONString().contains("showUpload"));
        JSONObject upload = new JSONObject();
        upload.put("name", "t_tlic.lic");
        // A minimal text body is enough; it only needs to reach the licence parser, which fails on
        // it.
        upload.put("content", Base64.getEncoder().encodeToString("[cosmic]\nSN=SN_NEW".getBytes(StandardCharsets.UTF_8)));
        s = Pages.event(ADMIN, page, "type", "upload", "key", "buttonhidden", "files", Collections.singletonList(upload));
        assertTrue(Pages.messages(s).contains("导入失败：许可解析失败，详情请查看日志"), Pages.messages(s));

        // 公有云租户在线更新：许可服务拒绝
        DynamicObject source = BusinessDataServiceHelper.loadSingle("mc_tenants", "licensesource,prodinstcode",
                new QFilter[]{new QFilter("id", "=", tenant.getLong("id"))});
        // These are saved through SaveServiceHelper rather than the form. The expected message
        // names the licence service, so the licenceupload click takes the online path from these
        // stored values.
        source.set("licensesource", "1");
        source.set("prodinstcode", "P_TLIC");
        SaveServiceHelper.save(new DynamicObject[]{source});
        s = Pages.event(ADMIN, page, "type", "itemClick", "key", "tbmain", "item", "licenceupload");
        assertTrue(Pages.messages(s).contains("更新许可失败：下载许可失败：许可服务拒绝：租户[t_tlic]没有可签发的许可"),
                Pages.messages(s));
    }
}
