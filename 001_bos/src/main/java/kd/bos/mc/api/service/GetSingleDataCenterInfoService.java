/*
 * Picks one data center for a tenant number. It returns an error if the tenant has none, otherwise
 * the first entry flagged as default, otherwise the last entry in the list.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.WelkinLoginUtil;

/**
 * 根据租户编号获取默认数据中心信息服务
 */
@McApiAuth(type = 5)
public class GetSingleDataCenterInfoService extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        JSONArray result = WelkinLoginUtil.getAllDataCenter(tenantNumber);
        if (result.isEmpty()) {
            return error(String.format("无可用数据中心(tenantNumber=%s)", tenantNumber));
        }
        for (Object o : result) {
            JSONObject json = (JSONObject)o;
            // The flag is read by a cast to Boolean, so an entry without the key counts as not
            // default.
            Boolean isDefault = (Boolean)json.get("isdefault");
            if (Boolean.TRUE.equals(isDefault)) {
                return success(json);
            }
        }
        // Example: with three data centers and none flagged default, the third one is returned.
        return success(result.get(result.size() - 1));
    }
    
}
