package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * 路由(routekey_entity)列表插件：打开列表及MC环境升级后，按标准路由文件 routekey.json
 * ({"分库标识": ["路由", ...]}) 补充各分库标识的路由，保留已配置的路由
 */
public class RouteKeyListPlugin extends AbstractListPlugin {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(RouteKeyListPlugin.class);

    private static final String ENTITY = "routekey_entity";
    private static final String STANDARD_FILE = "routekey.json";

    @Override
    public void beforeBindData(EventObject e) {
        try {
            updateRouteKeys();
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            Tools.addLog(ENTITY, "更新标准路由", "执行失败：" + ex.getMessage());
        }
    }

    /**
     * 更新标准路由
     */
    public void updateRouteKeys() {
        JSONObject src = loadStandardRoutes();
        if (Objects.isNull(src) || src.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>(src.size());
        for (Map.Entry<String, Object> item : src.entrySet()) {
            DynamicObject dbKey = DbKeyService.getByNumber(item.getKey());
            if (Objects.isNull(dbKey)) {
                continue;
            }
            DynamicObject route = BusinessDataServiceHelper.loadSingle(ENTITY, "routekey,dbkey",
                    new QFilter[]{new QFilter("dbkey", "=", dbKey.getPkValue())});
            if (Objects.isNull(route)) {
                route = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                route.set("dbkey", dbKey);
            }
            String current = route.getString("routekey");
            Set<String> keys = new LinkedHashSet<>();
            if (StringUtils.isNotEmpty(current)) {
                keys.addAll(Arrays.asList(current.split(",")));
            }
            int size = keys.size();
            for (Object key : (JSONArray) item.getValue()) {
                keys.add(String.valueOf(key).trim());
            }
            if (keys.size() == size) {
                continue;
            }
            route.set("routekey", String.join(",", keys));
            changed.add(route);
        }
        if (changed.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        DeployCacheManager.clearDbRouteCache();
        Tools.addLog(ENTITY, "更新标准路由", String.format("更新%s个分库标识的路由", changed.size()));
    }

    private JSONObject loadStandardRoutes() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(STANDARD_FILE)) {
            if (Objects.isNull(in)) {
                return null;
            }
            return JSONObject.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }
}
