/*
 * Builds ApiOption objects for data centers. It reads enabled data centers joined with their
 * tenants, using zh_CN names, from the base database, then loads each tenant's environment with a
 * second query. The single-id, list and map variants share the same row mapping. The two batch
 * variants cache tenants and environments per call, so data centers under one tenant share one
 * ApiTenant and each environment is queried once.
 */
package kd.bos.mc.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.core.api.model.ApiEnvironment;
import kd.bos.mc.core.api.model.ApiOption;
import kd.bos.mc.core.api.model.ApiTenant;
import kd.bos.mc.core.env.Environment;
import kd.bos.mc.core.env.Tenant;

public class ApiOptionFactory {

    /**
     * Returns null when the id matches no enabled data center with a zh_CN name; throws
     * KDException if the tenant's environment cannot be loaded.
     */
    public static ApiOption generateApiOption(Long dataCenterId) {
        ApiOption res = null;
        try (DataSet dataSet = querySingleDataCenterJoinTenant(dataCenterId)) {
            // Uses only the first row, since the query filters on a single id.
            if (dataSet.hasNext()) {
                Row r = dataSet.next();
                // 数据中心
                Long datacenterId = r.getLong("DATACENTER_ID");
                String datacenterNumber = r.getString("DATACENTER_NUMBER");
                String datacenterName = r.getString("DATACENTER_NAME");
                // 租户
                Long tenantId = r.getLong("TENANT_ID");
                String tenantNumber = r.getString("TENANT_NUMBER");
                String tenantName = r.getString("TENANT_NAME");
                // 环境
                Long envId = r.getLong("ENV_ID");
                // No cache here, so every call runs its own environment query.
                Environment environment = createEnvironment(envId);

                ApiTenant tenant = new ApiTenant(tenantId, tenantNumber, tenantName, environment);
                res = new ApiOption(datacenterId, datacenterNumber, datacenterName, tenant);
            }
        }
        return res;
    }

    /**
     * One ApiOption per returned row, in database order; ids that are unknown or disabled are
     * dropped silently, and the list is empty when nothing matches.
     */
    public static List<ApiOption> generateApiOptions(List<Long> dataCenterIds) {
        List<ApiOption> res = new ArrayList<>();
        try (DataSet dataSet = queryDataCenterJoinTenant(dataCenterIds)) {
            // Both caches live only for this call, so separate calls rebuild tenants and
            // environments from scratch.
            Map<Long, Tenant> tenantDict = new HashMap<>();
            Map<Long, Environment> envDict = new HashMap<>();
            while (dataSet.hasNext()) {
                Row r = dataSet.next();
                // 数据中心
                Long datacenterId = r.getLong("DATACENTER_ID");
                String datacenterNumber = r.getString("DATACENTER_NUMBER");
                String datacenterName = r.getString("DATACENTER_NAME");
                // 租户
                Long tenantId = r.getLong("TENANT_ID");
                String tenantNumber = r.getString("TENANT_NUMBER");
                String tenantName = r.getString("TENANT_NAME");
                // 环境
                Long envId = r.getLong("ENV_ID");

                // A tenant is built only the first time its id appears, and later rows reuse it.
                // Example: data centers 11 and 12 under tenant 5 in environment 3 share one
                // ApiTenant, and only one environment query runs.
                Tenant tenant = tenantDict.computeIfAbsent(tenantId, x -> {
                    // Environment lookup sits inside the tenant lambda, so it runs only for new
                    // tenants, and envDict keeps tenants on the same environment from querying it
                    // twice.
                    Environment environment = envDict.computeIfAbsent(envId, ApiOptionFactory::createEnvironment);
                    return new ApiTenant(tenantId, tenantNumber, tenantName, environment);
                });

                res.add(new ApiOption(datacenterId, datacenterNumber, datacenterName, tenant));
            }
        }
        return res;
    }

    /**
     * Same mapping as generateApiOptions, but keyed by data center id for direct lookup.
     */
    public static Map<Long, ApiOption> createDataCenterMap(List<Long> dataCenterIds) {
        Map<Long, ApiOption> res = new HashMap<>();
        try (DataSet dataSet = queryDataCenterJoinTenant(dataCenterIds)) {
            Map<Long, Tenant> tenantDict = new HashMap<>();
            Map<Long, Environment> envDict = new HashMap<>();
            while (dataSet.hasNext()) {
                Row r = dataSet.next();
                // 数据中心
                Long datacenterId = r.getLong("DATACENTER_ID");
                String datacenterNumber = r.getString("DATACENTER_NUMBER");
                String datacenterName = r.getString("DATACENTER_NAME");
                // 租户
                Long tenantId = r.getLong("TENANT_ID");
                String tenantNumber = r.getString("TENANT_NUMBER");
                String tenantName = r.getString("TENANT_NAME");
                // 环境
                Long envId = r.getLong("ENV_ID");

                Tenant tenant = tenantDict.computeIfAbsent(tenantId, x -> {
                    Environment environment = envDict.computeIfAbsent(envId, ApiOptionFactory::createEnvironment);
                    return new ApiTenant(tenantId, tenantNumber, tenantName, environment);
                });

                // A repeated data center id would overwrite the earlier entry.
                res.put(datacenterId, new ApiOption(datacenterId, datacenterNumber, datacenterName, tenant));
            }
        }
        return res;
    }

    /**
     * Loads one environment by id with its zh_CN name. Because the locale filter is in WHERE, an
     * environment without a zh_CN name row is treated as missing.
     */
    private static Environment createEnvironment(long envId) {
        String sql = " SELECT  " +
                "\tTME.FID AS ID,  " +
                "\tTME.FNUMBER AS NUMBER,  " +
                "\tTME.FSERVICEURL AS SERVICE_URL,  " +
                "\tL.FNAME AS NAME  " +
                "FROM  " +
                "\tT_MC_ENVIRONMENT TME  " +
                "LEFT JOIN T_MC_ENVIRONMENT_L L ON  " +
                "\tTME.FID = L.FID  " +
                "WHERE  " +
                "\tL.FLOCALEID = 'zh_CN'  " +
                "\tAND TME.FID = ? ";
        // The id is bound as a parameter, and try-with-resources closes the DataSet even when the
        // exception below is thrown.
        try (DataSet ds = DB.queryDataSet(ApiOptionFactory.class.getName(), DBRoute.base, sql, new Object[]{envId})) {
            if (!ds.hasNext()) {
                // When called from a batch lambda, this exception leaves computeIfAbsent and the
                // caller's try block, which still closes the outer DataSet.
                throw new KDException("not such environment, envId = " + envId);
            }
            Row r = ds.next();
            // Normalised so the ApiEnvironment always holds a full base URL rather than a bare
            // host.
            String serviceUrl = parseServiceUrl(r.getString("SERVICE_URL"));
            return new ApiEnvironment(r.getLong("ID"), r.getString("NUMBER"), r.getString("NAME"), serviceUrl);
        }
    }

    /**
     * Returns data center, tenant and the tenant's cluster id as ENV_ID for one enabled data
     * center; the caller must close the DataSet.
     */
    private static DataSet querySingleDataCenterJoinTenant(Long dataCenterId) {

        String sql = "SELECT " +
                "\tTMD.FID AS DATACENTER_ID, " +
                "\tTMD.FNUMBER AS DATACENTER_NUMBER, " +
                "\tTMDL.FNAME AS DATACENTER_NAME, " +
                "\tTMD.FTENANTID AS TENANT_ID, " +
                "\tTMT.FNUMBER AS TENANT_NUMBER, " +
                "\tTMT.FNAME AS TENANT_NAME, " +
                "\tTMT.FCLUSTERID AS ENV_ID FROM" +
                "\tT_MC_DATACENTER TMD JOIN T_MC_DATACENTER_L TMDL ON " +
                "\tTMD.FID = TMDL.FID JOIN T_MC_TENANTS TMT ON " +
                "\tTMT.FID = TMD.FTENANTID WHERE " +
                "\tTMDL.FLOCALEID = 'zh_CN' " +
                "\tAND TMD.FENABLE = '1' " +
                "\tAND TMD.FID = ? ;";
        return DB.queryDataSet(ApiOptionFactory.class.getName(), DBRoute.base, sql, new Object[]{dataCenterId});
    }

    /**
     * Ids are written into the IN list as decimal literals, so [7, 9] becomes "IN (7,9)"; the
     * caller closes the DataSet.
     */
    private static DataSet queryDataCenterJoinTenant(List<Long> dataCenterIds) {

        String sql = "SELECT " +
                "\tTMD.FID AS DATACENTER_ID, " +
                "\tTMD.FNUMBER AS DATACENTER_NUMBER, " +
                "\tTMDL.FNAME AS DATACENTER_NAME, " +
                "\tTMD.FTENANTID AS TENANT_ID, " +
                "\tTMT.FNUMBER AS TENANT_NUMBER, " +
                "\tTMT.FNAME AS TENANT_NAME, " +
                "\tTMT.FCLUSTERID AS ENV_ID FROM" +
                "\tT_MC_DATACENTER TMD JOIN T_MC_DATACENTER_L TMDL ON " +
                "\tTMD.FID = TMDL.FID JOIN T_MC_TENANTS TMT ON " +
                "\tTMT.FID = TMD.FTENANTID WHERE " +
                "\tTMDL.FLOCALEID = 'zh_CN' " +
                "\tAND TMD.FENABLE = '1' " +
                "\tAND TMD.FID IN (" + dataCenterIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ");";
        return DB.queryDataSet(ApiOptionFactory.class.getName(), DBRoute.base, sql);
    }

    private static String parseServiceUrl(String serviceUrl) {
        if (serviceUrl.startsWith("http")) {
            return CommonUtils.getUrlPathWithSeparator(serviceUrl);
        }
        return "http://" + serviceUrl + "/ierp/";
    }

}
