/*
 * Lists the tenant and data-center pairs of one cluster whose outsystemflag matches the requested
 * flag. The cluster number is resolved to an environment id, and the tenants of that cluster are
 * queried. Each tenant's data centers are then queried in turn and filtered by the flag. For each
 * match, the tenant billno, data-center id and user phone go into a JSON array. A cluster with no
 * tenants is an error, while finding no matching data center is still a success that carries an
 * explanatory message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetCtripInfo extends McApiService {

    /**
     * Compared case-insensitively with each data center's outsystemflag; rows whose stored flag is
     * empty never match.
     */
    @McApiParam
    public String outSystemFlag;

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterName;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        Long envId = EnvironmentService.getEnvironmentId(clusterName);
        // An unknown cluster number falls back to id 0 instead of failing here, so the tenant
        // query still runs with a numeric filter.
        if (Objects.isNull(envId)) {
            envId = 0L;
        }

        DynamicObjectCollection tenants = QueryServiceHelper.query(
                "mc_tenants",
                "id,billno",
                new QFilter[]{new QFilter("cluster", "=", envId)});
        if (tenants.isEmpty()) {

            return error(String.format("集群[%s]下暂无租户信息", clusterName));
        }

        JSONArray data = new JSONArray();
        for (DynamicObject tenant : tenants) {
            DynamicObjectCollection dcs = QueryServiceHelper.query(
                    "mc_datacenter_entity",
                    "id,userphone,outsystemflag",
                    new QFilter[]{new QFilter("tenantid", "=", tenant.get("id"))});
            if (dcs.isEmpty()) {
                continue;
            }

            for (DynamicObject dc : dcs) {
                String outSystemFlag_DB = (String) dc.get("outsystemflag");
                // equalsIgnoreCase is called on the stored value, so a null request flag matches
                // no row instead of throwing.
                if (StringUtils.isNotEmpty(outSystemFlag_DB) && outSystemFlag_DB.equalsIgnoreCase(outSystemFlag)) {
                    JSONObject re = new JSONObject();
                    re.put("tenantid", tenant.get("billno"));
                    re.put("accountid", dc.get("id"));
                    re.put("user", dc.get("userphone"));
                    data.add(re);
                }
            }
        }

        if (data.isEmpty()) {
            return success(String.format("没有发现匹配的商旅数据(clusterName=%s,outSystemFlag=%s)", clusterName, outSystemFlag), data);
        }

        return success(data);
    }
}
