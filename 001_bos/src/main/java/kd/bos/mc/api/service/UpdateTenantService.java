/*
 * Updates a tenant's name, time zone and cluster, and optionally its domain, product instance code
 * and languages, from a JSON payload. Each required value is checked in turn and set on the Tenant
 * object only after it passes. The object is written once through TenantService.update, so an
 * error return before that point leaves the stored tenant unchanged. A null or empty payload falls
 * through to the final branch and is rejected.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.LanguageService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.TimeZoneService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

/**
 * 提交编辑租户接口
 */
@McApiAuth(type = 5)
public class UpdateTenantService extends McApiService {

    /**
     * 租户编码
     * String
     * 必填
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    /**
     * 租户信息
     * 含enterpriseName、timeZoneId、envNum、domainName、prodInstCode
     * 必填
     */
    @McApiParam
    public JSONObject data;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        if (!Objects.isNull(data) && !data.isEmpty()) {
            // 租户
            Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
            if (tenant == null) {
                return error("该编号[" + tenantNumber + "]的租户不存在。");
            }
            // 企业名称
            String name = data.getString("enterpriseName");
            if (StringUtils.isEmpty(name)) {
                return error("企业名称不能为空");
            }
            tenant.setName(name);

            // 时区
            Long timeZoneId = data.getLong("timeZoneId");
            // fastjson's getLong gives null for an absent key, and 0 is treated as missing too; an
            // id that loads no time zone record is rejected next.
            if (Objects.isNull(timeZoneId) || timeZoneId == 0L) {
                return error("时区信息不能为空");
            }
            if (TimeZoneService.getTimeZoneDynamic(timeZoneId) == null) {
                return error("该编码["+timeZoneId+"]的时区不存在。");
            }
            tenant.setTimeZone(timeZoneId);

            // 集群
            String envNum = data.getString("envNum");
            if (StringUtils.isEmpty(envNum)) {
                return error("集群编码不能为空");
            }
            DynamicObject env = EnvironmentService.getEnv4Num(envNum);
            if (Objects.isNull(env)) {
                return error("该编码["+envNum+"]的集群不存在。");
            }
            tenant.setCluster(env);

            // 域名
            String domainName = data.getString("domainName");
            // Domain and product instance code are overwritten only when a non-empty value is
            // sent; omitted ones keep their stored values.
            if (StringUtils.isNotEmpty(domainName)) {
                tenant.setDomainName(domainName);
            }
            // 产品实例编码
            String prodInstCode = data.getString("prodInstCode");
            if (StringUtils.isNotEmpty(prodInstCode)) {
                tenant.setProdnstCode(prodInstCode);
            }
            // 语言
            String languageIDs = (String) params.get("languageIDs");
            if (StringUtils.isNotEmpty(languageIDs)){
                // "1, 2" splits into "1" and " 2", which are trimmed and parsed to [1, 2]; a blank
                // or non-numeric entry makes Long.parseLong throw NumberFormatException, which
                // this method does not catch.
                List<Long> languageList = Arrays.stream(languageIDs.split(",")).filter(Objects::nonNull).map(String::trim).map(Long::parseLong).collect(Collectors.toList());
                List<Language> languages = LanguageService.getIntLanguageListByIds(languageList);
                tenant.setLanguage(languages);
            }
            // The modify date is stamped only after every check has passed, right before the
            // single update.
            tenant.setModifyDate(new Date());
            TenantService.update(tenant);
            Tools.addLog("mc_tenants","编辑租户","调用编辑租户接口成功");
            return success(null);
        } else {
            return error("有必填参数值为空或者没传。");
        }
    }
}
