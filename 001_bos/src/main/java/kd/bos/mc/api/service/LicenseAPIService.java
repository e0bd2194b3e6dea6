/*
 * Fetches the license content for a tenant and stores it through LicenseService.updateLicense. For
 * a call that is not marked public, the system property mc.license.update can switch the whole
 * download off and still report success. Public-cloud and ISV license sources get their content
 * from getContentsByPublic. Any other source collects product number, cdkey and instance code from
 * the records of get4Update and downloads them with getContentsByApi. The success message reports
 * how many content entries were stored.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class LicenseAPIService extends McApiService {


    /**
     * Sent under the key "tenantId" but looked up as a tenant number.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    /**
     * Sent under the key "public"; when true it bypasses the mc.license.update switch, is passed
     * to updateLicense and changes the success text.
     */
    @McApiParam(name = "public", notNull = false)
    public boolean fromPublic = false;

    @McApiParam(notNull = false)
    public String traceId; //后台排查问题时 日志查询快捷方案

    private static final Logger LOGGER = LoggerBuilder.gotLogger(IBillWebApiPlugin.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        if (StringUtils.isNotEmpty(traceId)) {
            LOGGER.info("苍穹接口traceId={}", this.traceId);
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return error("租户信息不存在，请检查租户编码：" + tenantNumber);
        }
        if (!fromPublic) {
            // The property defaults to "true", so downloads run unless it is set; any value other
            // than "true" (case ignored), e.g. "yes", makes parseBoolean false and skips the
            // download.
            String isLicenseUpdate = System.getProperty("mc.license.update", "true");
            if (!Boolean.parseBoolean(isLicenseUpdate)) {
                return success("许可下载完成（已跳过下载许可执行过程）", new JSONObject());
            }
        }
        try {
            LicenseSource licenseSource = tenant.getLicenseSource();
            //更新许可
            List<Map<String, Object>> contents = new ArrayList<>();
            // The tenant's license source decides whether content is pushed from the public side
            // or downloaded per license record.
            if (licenseSource.isFromPublic() || licenseSource.isFromIsv()) {
                //公有云、isv许可推送
                contents.addAll(LicenseService.getContentsByPublic(tenant));
            } else {
                DynamicObjectCollection licenses = LicenseService.get4Update(tenant.getSignature());
                // With no records, contents stays empty and updateLicense still runs, so the
                // message reports a count of 0.
                if (!licenses.isEmpty()) {
                    List<String> sns = new ArrayList<>();
                    List<String> cdKeys = new ArrayList<>();
                    List<String> codes = new ArrayList<>();
                    // The three lists stay index-aligned: position i in each comes from the same
                    // license record.
                    for(DynamicObject lic: licenses) {
                        sns.add(lic.getString("productno"));
                        cdKeys.add(lic.getString("cdkey"));
                        codes.add(lic.getString("prodinstcode"));
                    }
                    //接口下载
                    contents.addAll(LicenseService.getContentsByApi(tenant, sns, cdKeys, codes));
                }
            }
            // Runs on both paths, with whatever content was gathered.
            LicenseService.updateLicense(contents, tenant, fromPublic);
            MainPageUtils.apiStatistical("License");
            Tools.addLog("mc_license", "调用下载许可接口", String.format("租户[%s]下载许可成功", tenantNumber), 0L);
            if (fromPublic) {
                return success(String.format("许可下推完成，许可数：%s", contents.size()), new JSONObject());
            }
            return success(String.format("许可下载完成，许可数：%s", contents.size()), new JSONObject());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format("租户[%s]下载许可失败：%s", tenantNumber, e.getMessage());
            Tools.addLog("mc_license", "调用下载许可接口", msg, 0L);
            return error(msg);
        }
    }
}
