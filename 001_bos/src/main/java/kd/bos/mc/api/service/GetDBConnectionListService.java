/*
 * Returns every configured database connection as a list of maps, one per entry of
 * DbConnectionService.getALL() and in that order, each holding only id, name and ip.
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
import kd.bos.mc.service.DbConnectionService;

/**
 * @Description 获取已配置的数据库列表 API
 **/
@McApiAuth(type = 5)
public class GetDBConnectionListService extends McApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        List<Map<String, Object>> list = new ArrayList<>(100);
        DynamicObject[] dbConnections = DbConnectionService.getALL();
        for (DynamicObject conn : dbConnections) {
            // Only these three keys are exposed; credentials and other connection fields are left
            // out of the response.
            Map<String, Object> map = new HashMap<>(16);
            map.put("id", conn.getLong("id"));
            map.put("name", conn.getString("name"));
            map.put("ip", conn.getString("ip"));
            list.add(map);
        }
        return success(list);
    }
}
