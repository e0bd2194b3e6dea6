/*
 * Builds JSON-array strings of event records (tenant_set, dc_set, patch_init, patch_upgrade,
 * license_active) from tenant, data-center, version and patch data, and decides whether a tenant
 * list may be reported at all. Each builder takes one timestamp per call and uses it for all of
 * its records. Each record gets top-level ids and a nested var object. The builder returns the
 * serialized array, or logs and returns null when the work inside its try block throws.
 * patchInitReport is the only method that writes data: it keeps a per-data-center flag in
 * mc_dcversion_status so that a data center's initial versions are reported once. patch_upgrade
 * records get their upgrade_type from getUpgradeType.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.data.LicenseType;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upload.PatchType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

public class DataReportUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DataReportUtils.class);

    /**
     * The keys below are the field names written into the emitted JSON records, so renaming a
     * value changes the report format rather than just the code.
     */
    private static final String TENANT_ID               = "tenant_id";

    private static final String TENANT_NUM              = "tenant_code";

    private static final String TENANT_NAME             = "tenant_name";

    private static final String TENANT_TYPE             = "tenant_type";

    private static final String DCID                    = "dc_id";

    private static final String TIME                    = "time";

    private static final String CTIME                   = "ctime";

    private static final String EVENT_NAME              = "event_name";

    private static final String INSTANCE_CODE           = "instance_code";

    private static final String ENV_ID                  = "env_id";

    private static final String COST                    = "cost";

    private static final String UPGRADE_ID              = "upgrade_id";

    private static final String STAT                    = "stat";

    private static final String PROCESS_CODE            = "process_code";

    private static final String DC_CODE                 = "dc_code";

    private static final String DC_NAME                 = "dc_name";

    private static final String LICENSE_START_DATE      = "start_date";

    private static final String LICENSE_EXPIRE_DATE     = "expire_date";

    private static final String SOFTWARE_NUMBER         = "software_number";

    private static final String LICENSE_TYPE            = "license_type";

    private static final String PRODUCT_NAME            = "product_names";

    private static final String PRODUCT_NUM             = "product_nums";

    private static final String DST_VERSION             = "dst_versions";

    private static final String SRC_VERSION             = "src_versions";

    private static final String DISPLAY_DST_VERSION     = "display_dst_versions";

    private static final String DISPLAY_SRC_VERSION     = "display_src_versions";

    private static final String ISV                     = "isv";

    private static final String PATCH_NAME              = "patch_name";

    private static final String UPGRADE_TYPE            = "upgrade_type";

    private static final String DESC                    = "desc";

    /**
     * Resolves the data centers to tenant ids, then delegates, so the records cover tenants rather
     * than data centers.
     */
    public static String tenantSetReport(long envId, Long[] dcIds) {
        return tenantSetReport(envId, TenantService.getTenantIDsByDCIDs(dcIds));
    }

    public static String tenantSetReport(long envId, List<Long> tenantIds) {
        JSONArray tenantSets = new JSONArray();
        // Every record in this call shares this one ctime, so records from a single report can be
        // grouped by it.
        long ctime = new Date().getTime();
        try {
            String envNumber = EnvironmentService.getEnvNumber(envId);
            String envType = EnvironmentService.getEnvType(envNumber);
            // An id list that matches no tenant yields an empty loop and the string "[]", not
            // null.
            DynamicObjectCollection tenants = QueryServiceHelper.query(
                "mc_tenants", "id,name,billno,licensesource,prodinstcode",
                new QFilter[] {new QFilter("id", "in", tenantIds)});
            for (DynamicObject tenant : tenants) {
                JSONObject tenantSet = new JSONObject();
                tenantSet.put(ENV_ID, String.valueOf(envId));
                tenantSet.put(EVENT_NAME, "tenant_set");
                tenantSet.put(CTIME, ctime);
                tenantSet.put(TENANT_ID, tenant.getString("id"));
                tenantSet.put(INSTANCE_CODE, tenant.getString("prodinstcode"));
                JSONObject tenantVar = new JSONObject();
                tenantVar.put(TENANT_NAME, tenant.getString("name"));
                tenantVar.put(TENANT_NUM, tenant.getString("billno"));
                LicenseSource licenseSource = LicenseSource.get(tenant.getString("licensesource"));
                // tenant_type joins the environment type and the type derived from the tenant's
                // license source with a hyphen, e.g. env type E and tenant type T give "E-T".
                String tenantType = TenantType.getValue(licenseSource);
                tenantVar.put(TENANT_TYPE, envType + "-" + tenantType);
                tenantSet.put("var", tenantVar);
                tenantSets.add(tenantSet);
            }
        } catch (Exception e) {
            LOGGER.error("tenant_set data report failed", e);
            return null;
        }
        return tenantSets.toJSONString();
    }

    public static String dcSetReport(Long[] dcIds) {
        JSONArray dcSets = new JSONArray();
        long ctime = new Date().getTime();
        try {
            DynamicObjectCollection datacenters =
                QueryServiceHelper.query("mc_datacenter_entity", "name,id,number,tenantid",
                    new QFilter[] {new QFilter("id", "in", dcIds)});
            for (DynamicObject datacenter : datacenters) {
                JSONObject dcSet = new JSONObject();
                dcSet.put(EVENT_NAME, "dc_set");
                dcSet.put(CTIME, ctime);
                // dc_id is written as a number here, while tenant_id is written as a string.
                dcSet.put(DCID, datacenter.getLong("id"));
                dcSet.put(TENANT_ID, datacenter.getString("tenantid"));
                JSONObject dcVar = new JSONObject();
                dcVar.put(DC_NAME, datacenter.getString("name"));
                dcVar.put(DC_CODE, datacenter.getString("number"));
                dcSet.put("var", dcVar);
                dcSets.add(dcSet);
            }
        } catch (Exception e) {
            LOGGER.error("dc_set data report failed", e);
            return null;
        }
        return dcSets.toJSONString();
    }

    public static String patchInitReport(Long[] dcIds) {
        JSONArray patchInits = new JSONArray();
        long ctime = new Date().getTime();
        for (Long dcId : dcIds) {
            JSONObject patchInit = new JSONObject();
            patchInit.put(EVENT_NAME, "patch_init");
            patchInit.put(CTIME, ctime);
            // The status row must exist before the check below. When it is missing it is created
            // and saved with initstatus false, so a data center seen for the first time is always
            // reported. Exceptions from this load or save are outside the try and reach the
            // caller.
            DynamicObject initStatus = BusinessDataServiceHelper.loadSingle(
                "mc_dcversion_status", "dcid,initstatus,createtime",
                new QFilter[] {new QFilter("dcid", "=", dcId)});
            if (Objects.isNull(initStatus)) {
                initStatus = BusinessDataServiceHelper.newDynamicObject("mc_dcversion_status");
                initStatus.set("dcid", dcId);
                initStatus.set("initstatus", Boolean.FALSE);
                initStatus.set("createtime", new Date());
                SaveServiceHelper.save(new DynamicObject[] {initStatus});
            }
            // 查询是否已经上报
            if (!initStatus.getBoolean("initstatus")) {
                patchInit.put(DCID, dcId);
                JSONObject initVar = new JSONObject();
                List<String> productNames = new ArrayList<>();
                List<String> productNums = new ArrayList<>();
                List<String> dstVersions = new ArrayList<>();
                List<String> displayDstVersions = new ArrayList<>();
                try {
                    DynamicObjectCollection dcVersions = QueryServiceHelper.query(
                        "mc_datacenter_versions",
                        "datacenterid,productname,productnumber,version,displayname",
                        new QFilter[] {new QFilter("datacenterid", "=", dcId)});
                    // The four lists are filled in the same order from the same rows, so the i-th
                    // entry of each joined string describes the same product. For example, rows
                    // for products A and B give product_names "A|B".
                    for (DynamicObject dcVersion : dcVersions) {
                        productNames.add(dcVersion.getString("productname"));
                        productNums.add(dcVersion.getString("productnumber"));
                        dstVersions.add(dcVersion.getString("version"));
                        displayDstVersions.add(dcVersion.getString("displayname"));
                    }
                    // The flag is set and saved only after the versions were read. If the query
                    // throws, the flag stays false and the data center is reported again on a
                    // later call, but this call returns null for all data centers.
                    initStatus.set("initstatus", Boolean.TRUE);
                    initStatus.set("createtime", new Date());
                    initVar.put(PRODUCT_NAME, String.join("|", productNames));
                    initVar.put(PRODUCT_NUM, String.join("|", productNums));
                    initVar.put(DST_VERSION, String.join("|", dstVersions));
                    initVar.put(DISPLAY_DST_VERSION, String.join("|", displayDstVersions));
                    patchInit.put("var", initVar);
                    patchInits.add(patchInit);
                    SaveServiceHelper.update(initStatus);
                } catch (Exception e) {
                    LOGGER.error("patch_init data report failed", e);
                    return null;
                }
            }
        }
        return patchInits.toJSONString();
    }

    /**
     * Emits one global record for the whole upgrade, followed by one record per entry of
     * status.info. The status must carry a dcIds array: it is read outside any try, so a missing
     * one throws to the caller instead of producing null.
     */
    public static String patchUpgradeReport(long envId, JSONObject status, PatchInfo patchInfo) {
        JSONArray patchUpgrade = new JSONArray();
        JSONObject globalStatus = new JSONObject();
        globalStatus.put(ENV_ID, String.valueOf(envId));
        globalStatus.put(EVENT_NAME, "patch_upgrade");
        globalStatus.put(PROCESS_CODE, "global");
        String upgradeId = status.getString("upgradeId");
        globalStatus.put(UPGRADE_ID, upgradeId);
        globalStatus.put("stat", status.getString("stat"));
        Long time = status.getLong("startTime");
        globalStatus.put(TIME, time);
        globalStatus.put(COST, status.getLong("consumingTimeTotal"));
        long ctime = new Date().getTime();
        globalStatus.put(CTIME, ctime);
        Object[] dcIds = status.getJSONArray("dcIds").toArray(new Object[0]);
        // The global record carries every data-center id as an array under dc_id.
        globalStatus.put(DCID, dcIds);
        JSONObject globalVar = new JSONObject();
        globalVar.put(PRODUCT_NAME, status.getString("products"));
        globalVar.put(PRODUCT_NUM, status.getString("productNumbers"));
        globalVar.put(DST_VERSION, status.getString("dstVersion"));
        String displayDstVersion = status.getString("displayDstVersion");
        globalVar.put(DISPLAY_DST_VERSION, displayDstVersion);
        globalVar.put(SRC_VERSION, status.getString("srcVersion"));
        globalVar.put(DISPLAY_SRC_VERSION, status.getString("displaySrcVersion"));
        globalVar.put(ISV, status.getString("isv"));
        // patch_name reuses the display target version rather than a separate name field.
        globalVar.put(PATCH_NAME, displayDstVersion);
        try {
            // getUpgradeType can throw, for example when the patch has no product entries. That
            // failure drops the whole report.
            globalVar.put(UPGRADE_TYPE, getUpgradeType(patchInfo));
            globalStatus.put("var", globalVar);
            patchUpgrade.add(globalStatus);
        } catch (Exception e) {
            LOGGER.error("patch_upgrade data report failed", e);
            return null;
        }
        boolean isSingleDC = false;
        // Per-process records get a dc_id only when the upgrade touched exactly one data center.
        // With several, a process record cannot be tied to one of them, so the key is left out.
        if (dcIds.length == 1) {
            isSingleDC = true;
        }
        JSONArray info = status.getJSONArray("info");
        try {
            for (Object processInfo : info) {
                JSONObject processStatus = new JSONObject();
                JSONObject processJson = (JSONObject)processInfo;
                // Here env_id is the raw long, unlike the string written in the global record.
                processStatus.put(ENV_ID, envId);
                processStatus.put(EVENT_NAME, "patch_upgrade");
                processStatus.put(UPGRADE_ID, upgradeId);
                processStatus.put(TIME, time);
                processStatus.put(CTIME, ctime);

                String description = processJson.getString("description");
                String processCode = processJson.getString("processCode");
                String processStat = processJson.getString("status");
                Long consumingTime = processJson.getLong("consumingTime");
                processStatus.put(PROCESS_CODE, processCode);
                processStatus.put("stat", processStat);
                processStatus.put(COST, consumingTime);

                if (isSingleDC) {
                    processStatus.put(DCID, dcIds[0]);
                }
                JSONObject processVar = new JSONObject();
                processVar.put(DESC, description);
                processStatus.put("var", processVar);
                patchUpgrade.add(processStatus);
            }
        } catch (Exception e) {
            LOGGER.error("patch_upgrade data report failed", e);
            return null;
        }
        return patchUpgrade.toJSONString();
    }

    /**
     * Produces a single license_active record. The tenant comes from the id list, and var is an
     * array with one entry per license.
     */
    public static String licenseActiceReport(List<Long> tenantIds, List<License> licenses) {
        JSONArray licenseActice = new JSONArray();
        JSONObject object = new JSONObject();
        object.put(EVENT_NAME, "license_active");
        // time is a day-granular string (yyyy-MM-dd) here, while the other reports use epoch
        // milliseconds.
        String time = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
        object.put(TIME, time);
        JSONArray vars = new JSONArray();
        try {
            // Any exception while fetching the tenant or reading its fields makes the method log
            // and return null.
            DynamicObject tenant = TenantService.get(new QFilter("id", "in", tenantIds));
            object.put(TENANT_ID, tenant.getString("id"));

            for (License license : licenses) {
                JSONObject licenseVar = new JSONObject();
                licenseVar.put(LICENSE_START_DATE, DateUtils.formatDate(license.getCreateDate(), "yyyy-MM-dd"));
                licenseVar.put(LICENSE_EXPIRE_DATE, DateUtils.formatDate(license.getExpireDate(), "yyyy-MM-dd"));
                // software_number is the tenant's signature, so it is the same for every license
                // entry.
                licenseVar.put(SOFTWARE_NUMBER, tenant.getString("signature"));
                licenseVar.put(LICENSE_TYPE, LicenseType.getValue4DataOne(license.getType()));
                vars.add(licenseVar);
            }
            object.put("var", vars);
            licenseActice.add(object);
        } catch (Exception e) {
            LOGGER.error("license_active data report failed:", e);
            return null;
        }
        return licenseActice.toJSONString();
    }

    /**
     * Classification uses only the product that comes first in the product-info map's iteration
     * order; other products in the same patch are ignored.
     */
    private static String getUpgradeType(PatchInfo patchInfo) {
        String type = PatchType.THIRD.name();
        ArrayList<String> prodNums = new ArrayList<>();
        patchInfo.getProductInfo().forEach((k, v) -> prodNums.add(k));
        // An empty product map makes get(0) throw. patchUpgradeReport catches that and returns
        // null.
        ProductInfo productInfo = patchInfo.getProductInfo().get(prodNums.get(0));
        String prodNum = productInfo.getNumber();
        String isv = productInfo.getIsv();
        String formatVer = productInfo.getFormatVer();
        // 2.0、3.0 格式的补丁默认按单实例处理
        if ("2.0".equals(formatVer) || "3.0".equals(formatVer)) {
            return PatchType.SINGLE_SEP.name();
        }
        if ("3.1".equals(formatVer)) {
            return PatchType.EMERGENCY_SEP.name();
        }
        if ("3.2".equals(formatVer)) {
            return PatchType.LANG_SEP.name();
        }
        // For the one isv value checked here, a product number starting with any of the three
        // language prefixes gives LANG; any other product number gives NORMAL. Any other isv falls
        // through to THIRD.
        if ("kingdee".equals(isv)) {
            if (prodNum.startsWith("cosmic_biz_lang") ||
                prodNum.startsWith("cosmic_bos_lang") ||
                prodNum.startsWith("cosmic_lang_en_US")) {
                return PatchType.LANG.name();
            } else {
                return PatchType.NORMAL.name();
            }
        }
        return type;
    }

    /**
     * 是否上报数据
     * 
     * @param tenantIds 上报租户
     */
    public static boolean isReport(List<Long> tenantIds) {
        // An empty list never reports, and no query is made.
        if (tenantIds.isEmpty()) {
            return false;
        }
        // Reporting is refused as soon as any listed tenant has joinimprovement equal to the
        // character '0'; it is allowed only when none match.
        return !QueryServiceHelper.exists("mc_tenants",
            new QFilter[] {new QFilter("id", "in", tenantIds), new QFilter("joinimprovement", "=", '0')});
    }

}
