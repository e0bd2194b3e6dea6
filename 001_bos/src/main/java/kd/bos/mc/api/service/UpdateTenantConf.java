/*
 * Merges a map of key/value settings into a tenant's configuration rows and saves the tenant.
 * Existing rows are indexed by key. Matching keys are overwritten and new keys are appended. Every
 * row is then renumbered so its seq runs from 1 without gaps, and the tenant is saved once.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更新租户配置信息
 */
@McApiAuth(type = 5)
public class UpdateTenantConf extends McApiService {

    /**
     * 租户编码
     * String
     * 不存在时报错 该编号[] 的租户信息不存在
     */
    @McApiParam
    public String tenantNumber;

    /**
     * 租户配置信息
     * 由key value组成的Map
     * 新增的key最长为50
     */
    @McApiParam
    public Map<String, String> configs;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        if (configs.isEmpty()) {
            return error("租户配置信息不能为空");
        }
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants", "entryentity1.seq,entryentity1.key,entryentity1.value,entryentity1.value_tag",
                new QFilter[]{new QFilter("billno", "=", tenantNumber)});
        if (tenant == null) {
            return error(String.format("该编号[%s]的租户信息不存在。", tenantNumber));
        }
        Map<String, Object> src = new HashMap<>(this.configs);
        DynamicObjectCollection cfs = tenant.getDynamicObjectCollection("entryentity1");
        // Collectors.toMap throws IllegalStateException if two existing rows share the same key.
        Map<String, DynamicObject> map = cfs.stream().collect(Collectors.toMap(k -> k.getString("key"), v -> v));
        for (Map.Entry<String, Object> e : src.entrySet()) {
            String key = e.getKey();
            DynamicObject config = map.get(key);
            // 不存在则需要新增
            if (Objects.isNull(config)) {
                if (key.length() > 50) {
                    // Returning here skips the save at the end, so rows already changed earlier in
                    // this loop are not persisted.
                    return error(String.format("key为[%s]的租户配置信息长度超过50。", key));
                }
                DynamicObject data = cfs.addNew();
                data.set("key", key);
                // In both branches value and value_tag receive the same incoming value.
                data.set("value", e.getValue());
                data.set("value_tag", e.getValue());
            } else {
                config.set("value", e.getValue());
                config.set("value_tag", e.getValue());
            }
        }
        // 重置序号
        for (int i = 0; i < cfs.size(); i++) {
            // Renumbering covers old and new rows alike: three existing rows plus one added key
            // end with seq 1, 2, 3, 4 in collection order.
            cfs.get(i).set("seq", (i + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        // The log lists the keys of the request, not only the newly added ones.
        Tools.addLog("mc_tenants","编辑租户",String.format("调用接口更新租户配置%s成功",this.configs.keySet()));
        return success(null);
    }
}
