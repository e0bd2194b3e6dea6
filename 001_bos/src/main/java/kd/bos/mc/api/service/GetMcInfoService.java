package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.data.algo.GroupConcatFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 获取MC信息
 */
@McApiAuth(type = 5)
public class GetMcInfoService extends McApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            String joinEntityProperty = "mc_tenants.cluster";
            // Joins environments to tenants through mc_tenants.cluster, giving one row per
            // environment and tenant pair.
            QFilter filter = QFilter.join("id", joinEntityProperty);
            String selectFields = getSelectFields();
            JSONArray result = new JSONArray();
            try (DataSet data = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "mc_environment_entity", selectFields, filter.toArray(), null)) {
                // When no environments are found, the result is an empty array, not an error.
                if (data == null || data.isEmpty()) {
                    return success(result);
                }
                // Collapses the rows to one per clusterNumber and zkUrl, concatenating the tenant
                // numbers. The split below relies on the concatenation using commas.
                try (DataSet info = data.groupBy(new String[]{"clusterNumber", "zkUrl"})
                        .agg(new GroupConcatFunction(), "tenantNumber", "tenantNumber")
                        .finish()) {
                    for (Row row : info) {
                        JSONObject item = new JSONObject();
                        item.put("clusterNumber", row.getString("clusterNumber"));
                        item.put("zkUrl", row.getString("zkUrl"));
                        // For example, tenants T1 and T2 in one cluster come back as ["T1","T2"].
                        item.put("tenantNumber", row.getString("tenantNumber").split(","));
                        result.add(item);
                    }
                    return success(result);
                }
            }
        } catch (Exception ex) {
            // Any query failure is returned as an error that carries the exception message.
            return error(String.format("获取MC信息异常，原因：%s", ex.getMessage()));
        }
    }

    private String getSelectFields() {
        List<String> selectFields = new ArrayList<>(3);
        selectFields.add("number as clusterNumber");
        selectFields.add("mc_tenants.billno as tenantNumber");
        selectFields.add("zkurl as zkUrl");
        return String.join(",", selectFields);
    }
}
