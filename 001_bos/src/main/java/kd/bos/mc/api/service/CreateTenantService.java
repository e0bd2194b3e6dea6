/*
 * Handles an API call that creates a tenant. It rejects a tenant number that already exists or an
 * unknown environment number, then resolves the tenant's languages and stamps creation and
 * modification time. The tenant number is signed with LicenseUtil, and optional domain and
 * product-instance codes are copied from a JSON data parameter before TenantService.updateTenant
 * saves the tenant. Any exception in these steps is logged with its stack trace and returned as an
 * error message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class CreateTenantService extends McApiService {

    /**
     * The tenant number (billno), at most 30 characters.
     */
    @McApiParam(length = 30)
    public String tenantId;

    @McApiParam(name = "enterpriseName")
    public String name;

    @McApiParam(name = "envNum")
    public String envNum;

    /**
     * 0 means not supplied, and the tenant's time zone is then left unset.
     */
    @McApiParam(notNull = false)
    public long timeZoneId;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(CreateTenantService.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            Tenant tenant = new Tenant();
            if (TenantService.getTenantByTenantNumber(tenantId) != null) {
                return error("该租户编码[" + tenantId + "]已存在。");
            }
            DynamicObject environment = EnvironmentService.getEnv4Num(envNum);
            if (environment == null) {
                return error("该编码["+envNum+"]的集群不存在。");
            }
            List<Long> languageList = new ArrayList<>(10);
            // Read from the raw params, not a bound field: comma-separated ids, each trimmed and
            // parsed, so " 1, 2" gives [1, 2]; an empty or non-numeric entry such as in "1,,2"
            // throws and is returned as an error by the catch below.
            String languageIDs = (String) params.get("languageIDs");
            if (!StringUtil.isEmpty(languageIDs)) {
                languageList = Arrays.stream(languageIDs.split(",")).filter(Objects::nonNull).map(String::trim).map(Long::parseLong).collect(Collectors.toList());
            } else {
                // With no ids given, zh_CN becomes the only language and also the tenant's
                // language id; setLanguageID is not called when ids are given.
                DynamicObject language = LanguageService.getIntLanguageByNum("zh_CN");
                languageList.add(language.getLong("id"));
                tenant.setLanguageID(language.getLong("id"));
            }
            List<Language> languages = LanguageService.getIntLanguageListByIds(languageList);
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formatting and re-parsing drops milliseconds, so the create and modify times are
            // stored to the second.
            date = sdf.parse(sdf.format(date));

            tenant.setBillNo(tenantId);
            tenant.setName(name);
            tenant.setCluster(environment);
            if (timeZoneId!=0){
                tenant.setTimeZone(timeZoneId);
            }
            tenant.setCreateDate(date);
            tenant.setModifyDate(date);
            // The signature uses Date.toString of the truncated date, not the yyyy-MM-dd HH:mm:ss
            // text.
            String signature = LicenseUtil.generateSignature(tenantId, String.valueOf(date), null);
            tenant.setSignature(signature);
            tenant.setLanguage(languages);
            String data = (String) params.get("data");
            // When data is present, a missing domainName or prodInstCode is stored as an empty
            // string; when data is absent, neither setter is called.
            if (!StringUtil.isEmpty(data)){
                JSONObject dataJson = JSON.parseObject(data);
                String domainName = StringUtils.defaultIfEmpty(dataJson.getString("domainName"), "");
                String prodInstCode = StringUtils.defaultIfEmpty(dataJson.getString("prodInstCode"), "");
                tenant.setDomainName(domainName);
                tenant.setProdnstCode(prodInstCode);
            }
            TenantService.updateTenant(tenant);
            Tools.addLog("mc_tenants", "新增", "调用创建租户接口创建租户["
                    + tenant.getName() + "]成功。");
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
        return success(null);
    }


}
