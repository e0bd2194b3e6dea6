/*
 * Imports one tenant license sent as raw text in the request. The tenant is found from tenantNum,
 * and the license string is wrapped as the "content" entry of a one-item list for
 * LicenseService.updateLicense. The outcome is written to the mc_license operation log and
 * returned as the result.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class ImportLicenseService extends McApiService {

    private final static Logger LOGGER = LoggerBuilder.gotLogger(ImportLicenseService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        if (!super.beforeCustomService(map)) {
            return error(getErrorMessage());
        }
        // Both values are read straight from the raw parameter map, not from annotated fields.
        String tenantNum = (String) map.get("tenantNum");
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNum);
        if (Objects.isNull(tenant)) {
            return error(String.format("租户[%s]所属租户信息不存在", tenantNum));
        }
        String license = (String) map.get("license");
        // Only null is rejected; an empty string still goes on to updateLicense.
        if (Objects.isNull(license)) {
            return error("许可信息有误，请检查");
        }
        try {
            // Builds the same list-of-maps shape that LicenseAPIService passes to updateLicense,
            // holding a single entry.
            List<Map<String, Object>> contents = new ArrayList<>();
            Map<String, Object> licenseInfo = new HashMap<>();
            licenseInfo.put("content", license);
            contents.add(licenseInfo);
            LicenseService.updateLicense(contents, tenant);
            Tools.addLog("mc_license", "更新许可", String.format("租户[%s]更新许可成功", tenantNum));
        } catch (Exception e) {
            // A failure is written both to the error log and to the operation log, and the same
            // message is returned.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_license", "更新许可", String.format("租户[%s]更新许可失败：%s", tenantNum, e.getMessage()));
            return error(String.format("租户[%s]更新许可失败：%s", tenantNum, e.getMessage()));
        }
        return success(String.format("租户[%s]更新许可成功", tenantNum));
    }
}
