/*
 * Answers a license request for one tenant by resolving the tenant from its number, collecting the
 * tenant's license records and turning each license file into JSON entries. Records that carry a
 * file id load their file by id, and records without one are matched by product code. Only the
 * first file per software name is expanded. A temporary license is used only when no standard
 * entry was produced. It then pushes tenant data, optionally queues a license_active report,
 * writes an operation log and counts the call before returning the list.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicensePropertyService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 提供推送许可接口
 */
@McApiAuth(type = 5)
public class LicenseFileAPIService extends McApiService {

    /**
     * Bound from the request parameter named tenantId, but the value is looked up as a tenant
     * number.
     */
    @McApiParam(name = "tenantId")
    public String tenantNumber;

    @McApiParam(notNull = false)
    public String traceId;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(LicenseFileAPIService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Must run before any annotated field is read; when it returns false the request ends with
        // its error message.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        if (StringUtils.isNotEmpty(traceId)) {
            LOGGER.info("苍穹接口traceId={}", traceId);
        }

        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return error("租户信息不存在，请检查租户编码：" + tenantNumber);
        }

        JSONArray list = new JSONArray();
        DynamicObjectCollection mcLicenses = LicenseService.getMcLicense4Cosmic(tenant.getSignature());
        Set<String> productCodes = new HashSet<>(mcLicenses.size());
        Set<String> fileIds = new HashSet<>(mcLicenses.size());
        // Each record goes into exactly one set: file ids when the file field is filled, product
        // codes otherwise.
        for (DynamicObject lic : mcLicenses) {
            String fileId = lic.getString("file");
            if (StringUtils.isEmpty(fileId)) {
                productCodes.add(lic.getString("prodinstcode"));
                continue;
            }
            fileIds.add(fileId);
        }
        // When no record had a file id, a single "0" is passed so get4Cosmic never receives an
        // empty id set.
        if (fileIds.isEmpty()) {
            fileIds.add("0");
        }
        DynamicObjectCollection licenseFiles = LicenseFileService.get4Cosmic(fileIds);
        // Files found by product code are appended after the files found by id, so when both share
        // a software name the file found by id is the one kept.
        if (!productCodes.isEmpty()) {
            licenseFiles.addAll(LicenseFileService.getByProductCodes(tenant.getId(), productCodes));
        }
        List<String> softwareNames = new ArrayList<>(licenseFiles.size());
        for (DynamicObject file : licenseFiles) {
            String softwareName = file.getString("softwarename");
            // Deduplicates by software name: with three files named A, A and B, only the first A
            // and B are expanded, giving the entries of two files.
            if (softwareNames.contains(softwareName)) {
                continue;
            }
            list.addAll(getStandardLicense(tenant, file));
            softwareNames.add(softwareName);
        }

        // Also reached when every standard file failed to parse and contributed nothing, so the
        // temporary license then takes their place.
        if (list.isEmpty()) {
            JSONObject temporaryLicense = getTemporaryLicense(tenant);
            if (Objects.nonNull(temporaryLicense)) {
                list.add(temporaryLicense);
            }
        }
        TenantService.send2DataOne(tenant);
        //如果加入了产品改进计划，上报许可激活事件
        if(tenant.isJoinImprovement()){
            ArrayList<String> events = new ArrayList<>();
            events.add("license_active");
            // The report covers this tenant's data centers in its cluster and is queued only when
            // the poster reports itself available.
            long envId = tenant.getCluster().getLong("id");
            List<Long> tenantId = new ArrayList<>();
            tenantId.add(tenant.getId());
            Long[] dcIds = DataCenterService.getDataCenterIds(tenantId.get(0)).toArray(new Long[0]);
            DataReportPoster dataReportPoster = new DataReportPoster(events, envId, dcIds, tenantId, null, null, null);
            if (dataReportPoster.isAvailable()) {
                // Runs on the DataReport thread pool.
                ThreadPools.executeOnceIncludeRequestContext("DataReport", dataReportPoster);
            }
        }
        // Logs how many entries are returned, which can be zero when neither standard nor
        // temporary licenses exist.
        Tools.addLog("mc_license", "调用更新许可接口", String.format("租户[%s]返回许可数：%s", tenantNumber, list.size()), 0L);
        MainPageUtils.apiStatistical("License");
        return success("Getting Licenses successfully.", list);
    }

    /**
     * 获取普通许可
     */
    private static JSONArray getStandardLicense(Tenant tenant, DynamicObject file) {
        // A file without content yields one entry built from stored license properties. Otherwise
        // the content is parsed and each child license becomes one entry holding the tenant bill
        // number and its content.
        LicenseSource source = tenant.getLicenseSource();
        String content = file.getString("content");
        JSONArray result = new JSONArray();
        if (StringUtils.isEmpty(content)) {
            String fileId = file.getString("id");
            String softwareName = file.getString("softwarename");
            result.add(getLicenseByProperties(fileId, softwareName));
            return result;
        }

        try {
            Map<String, Object> contentInfo = new HashMap<>();
            contentInfo.put("content", content);
            contentInfo.put("sn", file.getString("number"));
            License license = LicenseService.getLicenseFile(contentInfo);
            for (License lic : license.getChildren()) {
                JSONObject info = LicenseService.getLicenseContent(lic);
                String tenantType = TenantType.getValue(source);
                // Only the part before the first "-" is sent; a value such as "x-y" becomes "x".
                info.put("tenantType", tenantType.split("-")[0]);
                JSONObject data = new JSONObject();
                data.put("tenantId", tenant.getBillNo());
                data.put("content", info);
                result.add(data);
            }
        } catch (Exception e) {
            // Entries built before the failure stay in the result, so a file that fails partway
            // returns a partial list rather than none.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private static JSONObject getLicenseByProperties(String fileId, String softwareName) {
        JSONObject licenseData = new JSONObject();
        // Tries the new property format first and the old one on any exception; if both fail,
        // whatever licenseData holds is still returned, so the entry may be empty or half-filled.
        // Unlike parsed entries, this one is not wrapped with tenantId.
        List<LicenseProperty> properties = LicensePropertyService.getLicenseByLicenseID(fileId);
        LOGGER.info(String.format("Got license properties, size = %s", properties.size()));
        try {
            LOGGER.info("正在使用新许可模式解析...");
            LicenseService.getNewLicenseData(properties, licenseData);
        } catch (Exception e1) {
            LOGGER.info(e1.getMessage());
            try {
                LOGGER.info("正在使用旧许可模式解析...");
                LicenseService.getOldLicenseData(softwareName, properties, licenseData);
            } catch (Exception e2) {
                LOGGER.error(e2.getMessage());
            }
        }
        return licenseData;
    }

    /**
     * 获取临时许可
     */
    private static JSONObject getTemporaryLicense(Tenant tenant) {
        LOGGER.info("正在获取临时许可...");
        long tenantId = tenant.getId();
        String signature = tenant.getSignature();
        // Falls back to the lightweight-deployment license only when the regular lookup is empty
        // and the deployment is lightweight.
        JSONObject temLicInfo = TmpLicenseUtils.get4Cosmic(tenantId, signature);

        if (temLicInfo.isEmpty()) {
            LOGGER.info("获取临时许可为空，准备校验轻量化参数...");
            if (CommonUtils.isLightWeightDeploy()) {
                LOGGER.info("正在获取轻量化临时许可...");
                temLicInfo = LicenseUtil.getLic4LightDev(tenantId, signature);
            }
        }
        if (temLicInfo.isEmpty()) {
            // Null tells the caller to add nothing.
            return null;
        }

        JSONObject licenseData = new JSONObject();
        licenseData.put("tenantId", tenant.getBillNo());
        licenseData.put("content", temLicInfo);
        LOGGER.info(String.format("获取到临时许可，到期时间：%s", temLicInfo.get("expireDate")));
        return licenseData;
    }

}
