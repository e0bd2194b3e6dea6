/*
 * Enables extra languages for a tenant. It checks in order that the tenant belongs to the given
 * cluster (601), that every code is a supported language (601) and that the tenant has a license
 * right for each (622). It then writes the languages in a new transaction, returning 609 on
 * failure, and pushes the reloaded tenant's language settings.
 */
package kd.bos.mc.api.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LanguagePusher;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class AddLanguageService extends McApiService {

    @McApiParam
    public String clusterNum;

    /**
     * The annotation names the request parameter tenantId; its value is matched against the tenant
     * number (billno), not an id.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNum;

    @McApiParam
    public List<String> languages;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(AddLanguageService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNum);
        if (!clusterNum.equals(tenant.getCluster().getString("number"))) {
            return error(601, "租户与集群关联异常："
                    + String.format("clusterNum=%s, tenantId=%s", clusterNum, tenantNum));
        }
        List<String> unsupportedLanguages = getUnsupportedLanguages(languages);
        if (!unsupportedLanguages.isEmpty()) {
            return error(601, String.format("不支持启用的语言编码%s", unsupportedLanguages));
        }

        Set<String> noRightLangCol = languages.stream()
                .filter(lang -> !LanguageService.hasGroupRight(tenant.getId(), tenant.getSignature(), lang))
                .collect(Collectors.toSet());
        if (!noRightLangCol.isEmpty()) {
            return error(622, "无多语言许可：" + String.join(",", noRightLangCol));
        }

        // The catch returns inside the try-with-resources, so the handle closes after rollback is
        // marked and nothing is pushed.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                TenantService.addLanguage(tenant.getId(), languages);
            } catch (Exception e) {
                handle.markRollback();
                LOGGER.error("invoke api addLanguageService error.", e);
                return error(609, "语言信息写入失败：" + e.getMessage());
            }
        }

        // The tenant is reloaded after the transaction block closes, so the pusher sees the
        // languages just written rather than the earlier copy.
        Tenant reloadTenant = TenantService.getTenantByTenantNumber(tenantNum);
        LanguagePusher pusher = new LanguagePusher(reloadTenant);
        pusher.push();

        return success(100, "启用语言成功", null);
    }

    /**
     * Returns the codes not found in SUPPORTED_LANGUAGES, in request order; an empty result means
     * every code is accepted.
     */
    private List<String> getUnsupportedLanguages(List<String> languages) {
        return languages.stream().filter(l -> !ArrayUtils.contains(LanguageService.SUPPORTED_LANGUAGES, l))
                .collect(Collectors.toList());
    }
}
