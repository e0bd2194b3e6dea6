/*
 * Reports, for a list of tenant numbers, the first upgrade recorded for each product, grouped by
 * tenant. The entry method validates input, then runs a query with bound parameters that joins the
 * first-upgrade record table to the tenant table. The rows are folded into one JSON object per
 * tenant, each with a detail array of product, version and time. Any exception while querying or
 * mapping is logged and turned into a generic error result.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;

import org.slf4j.Logger;

/**
 * 获取传入租户列表第一次升级版本日志,包括租户id、租户编号、产品编号、版本和升级时间
 */
@McApiAuth(type = 5)
public class GetFirstUpgradeVersionInfo extends McApiService {

    private static final Logger LOG = LoggerBuilder.gotLogger(GetFirstUpgradeVersionInfo.class);

    @McApiParam
    public List<String> tenantNumbers;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            JSONArray info = getFirstVersions(tenantNumbers);
            return success(info);
        } catch (Exception ex) {
            LOG.error("GetFirstUpgradeVersionInfo error", ex);
            return error("获取租户第一次升级版本日志失败。");
        }
    }

    /**
     * Tenant numbers are passed as bind values in list order, one for each placeholder that join
     * emits; with an empty list the clause becomes in () with no bind values.
     */
    private JSONArray getFirstVersions(List<String> tenantNumbers) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select t1.ftenantid, t2.fnumber, t1.fproductnumber, t1.fversion, t1.fupdatetime ");
        sql.append(" from t_mc_upgradefirstrecord t1 ");
        sql.append(" inner join t_mc_tenants t2 on t2.fid = t1.ftenantid ");
        sql.append(String.format(" where t2.fnumber in (%s);", join(tenantNumbers)));
        try (DataSet data = DB.queryDataSet("getFirstVersions", DBRoute.base, sql.toString(),
                tenantNumbers.toArray())) {
            JSONArray info = new JSONArray();
            if (data == null || data.isEmpty()) {
                return info;
            }
            // Keyed by tenant id so that several product rows for one tenant share one output
            // object; being a HashMap, tenants come out in no defined order.
            Map<Long, JSONObject> map = new HashMap<>(0);
            for (Row datum : data) {
                long tenantId = datum.getLong("ftenantid");
                String tenantNumber = datum.getString("fnumber"),
                        productNumber = datum.getString("fproductnumber"),
                        version = datum.getString("fversion");
                // Update time is sent as epoch milliseconds; a row with a null time throws here,
                // and the catch in doCustomService turns that into the error result.
                long updateTime = datum.getDate("fupdatetime").getTime();
                // Example: rows (tenant 7, product A) and (tenant 7, product B) both land on the
                // object for tenant 7, whose detail array ends up with two entries.
                JSONObject item = map.containsKey(tenantId) ? map.get(tenantId) : new JSONObject();
                item.put("tenantId", tenantId);
                item.put("tenantNumber", tenantNumber);
                JSONArray array = item.containsKey("detail") ? item.getJSONArray("detail") : new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("productNumber", productNumber);
                obj.put("version", version);
                obj.put("updateTime", updateTime);
                array.add(obj);
                item.put("detail", array);
                map.put(tenantId, item);
            }
            map.forEach((key, value) -> info.add(value));
            return info;
        }
    }

    // 每个租户编号对应一个参数占位符
    private String join(List<String> tenantNumbers) {
        // Example: three tenant numbers give the string ?,?,? for the IN clause.
        return tenantNumbers.stream().map(x -> "?").collect(Collectors.joining(","));
    }
}
