/*
 * Returns every data center template as a list of small maps holding only its id, name and number,
 * after the base class validation; it takes no request parameters of its own.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DbCenterTemplateService;

/**
 * 获取数据中心模板
 */
@McApiAuth(type = 5)
public class GetTemplateListService extends McApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        DynamicObject[] tps = DbCenterTemplateService.getTemplates();
        // Sized to the template count; one map is added per template, in the order the service
        // returns them.
        List<Map<String, Object>> list = new ArrayList<>(tps.length);
        for(DynamicObject tp : tps) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", tp.getLong("id"));
            map.put("name", tp.getString("name"));
            map.put("number", tp.getString("number"));
            list.add(map);
        }
        return success(list);
    }
}
