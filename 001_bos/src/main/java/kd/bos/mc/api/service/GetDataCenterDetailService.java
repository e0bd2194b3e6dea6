/*
 * Returns summary details of a tenant's data centers, optionally narrowed to one data center. The
 * tenant number becomes an internal id via TenantService, and getDcs builds the query filters.
 * Each returned row becomes a map with id, name, number, enable flag and timestamps; shard
 * instance details are not included. An empty result is an error, and a successful call writes an
 * operation log entry.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.entity.DatacenterEntity;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 获取某个租户下的数据中心详细信息
 **/
@McApiAuth(type = 5)
public class GetDataCenterDetailService extends McApiService {

    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    /**
     * Optional; the value 0 tells getDcs to apply no data-center filter.
     */
    @McApiParam(notNull = false)
    public long dcId;


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);

        DynamicObjectCollection dcs = getDcs(tenantId, dcId);
        if (dcs.isEmpty()) {
            // The message shows the tenant number and dcId as given, so a dcId of 0 here means the
            // whole tenant had no data centers.
            return error(String.format("数据中心列表为空：[tenantId=%s,dcId=%s]", tenantNumber, dcId));
        }
        //数据中心的不包含分库分表实例的详细信息
        List<Map<String, Object>> list = new ArrayList<>(dcs.size());
        for (DynamicObject dc : dcs) {
            Map<String, Object> map = new HashMap<>();
            map.put("tenantId", tenantNumber);
            map.put("dcID", dc.getLong("id"));
            map.put("dcName", dc.getString("name"));
            map.put("dcCode", dc.getString("number"));
            map.put("dcEnable", CommonUtils.getBoolean(dc.getString("enable")));
            map.put("createTime", dc.getDate("createtime"));
            map.put("modifyTime", dc.getDate("modifytime"));
            list.add(map);
        }


        // The log records the internal tenant id, whereas the returned maps carry the tenant
        // number.
        Tools.addLog("mc_datacenter_entity", "查询", "调用数据中心详细信息接口查询[" + tenantId + "]成功。");
        return success(list);
    }

    /**
     * 传入租户的id，和数据中心的id，获取数据中心列表
     *
     * @param tenantId
     * @param dcId 为0时不按数据中心过滤
     * @return
     */
    private static DynamicObjectCollection getDcs(long tenantId, long dcId) {
        // Example: tenantId 100 with dcId 0 yields only the tenantid filter and returns all of
        // that tenant's data centers; with dcId 42 the query also requires id = 42.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tenantid", "=", tenantId));
        if (dcId != 0) {
            filters.add(new QFilter("id", "=", dcId));
        }
        return QueryServiceHelper.query("mc_datacenter_entity", EntityUtils.getAllFieldStr(DatacenterEntity.class), filters.toArray(new QFilter[0]));
    }
}
