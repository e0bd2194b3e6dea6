/*
 * Returns, for each product code, a map from app id to gray app group for a cluster. If an all-app
 * gray app group exists, a single "COSMIC" entry maps "*" to it. Otherwise each gray-capable row,
 * optionally filtered by data center, becomes a product entry. No data gives success with an empty
 * map.
 */
package kd.bos.mc.api.service.gray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayVersionService;

@McApiAuth(type = 5)
public class GetGrayAppGroup extends McApiService {
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;
    /**
     * Bound from request parameter "datacenterId" and optional, so it is passed to
     * loadGrayCapableData as given, possibly null.
     */
    @McApiParam(name = "datacenterId", notNull = false)
    public String accountId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        Long envId = EnvironmentService.getEnvironmentId(this.clusterNumber);
        if (envId == null) {
            return error("\u65e0\u6cd5\u83b7\u53d6\u96c6\u7fa4ID");
        }

        Map<String, Map<String, String>> res;
        if (GrayAppUtils.existsAllAppGrayAppGroup(envId)) {
            String appGroup = GrayAppUtils.getAllAppGrayAppGroup(envId);
            res = new HashMap<>(2);
            res.put("COSMIC", toAppGroupMap("*", appGroup));
        } else {
            // 加载可灰度的数据
            DynamicObject[] data = GrayVersionService.loadGrayCapableData(envId, accountId);
            if (data == null || data.length == 0) {
                return success("\u7070\u5ea6\u4fe1\u606f\u4e3a\u7a7a", Collections.emptyMap());
            }
            res = new HashMap<>(data.length);
            for (DynamicObject datum : data) {
                // 按产品编码组装应用与实例组的映射
                String prodNum = datum.getString("prodnum");
                String appIds = datum.getString("appids");
                String appGroup = datum.getString("appgroup");

                // Rows with the same product code overwrite earlier ones, so the last such row
                // wins.
                res.put(prodNum, toAppGroupMap(appIds, appGroup));
            }
        }

        return success("\u8c03\u7528\u63a5\u53e3\u6210\u529f", res);
    }

    /**
     * Maps each comma-separated app id to the same group, e.g. "a,b" with "g1" gives {a=g1, b=g1}.
     * Ids are not trimmed, and Collectors.toMap throws IllegalStateException on repeats such as
     * "a,a".
     */
    private Map<String, String> toAppGroupMap(String appIds, String appGroup) {
        return Arrays.stream(appIds.split(",")).collect(Collectors.toMap(appId -> appId, value -> appGroup));
    }
}
