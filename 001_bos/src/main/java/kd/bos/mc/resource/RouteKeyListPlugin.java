/*
 * Gives the route key list one action, which empties the database route cache held by
 * DeployCacheManager.
 */
package kd.bos.mc.resource;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.cache.DeployCacheManager;

/**
 * 数据库路由(routekey_entity)列表插件
 */
public class RouteKeyListPlugin extends AbstractListPlugin {

    /**
     * 更新路由：MC环境升级后路由数据可能已变更，清除路由缓存，使用时重新加载
     */
    public void updateRouteKeys() {
        DeployCacheManager.clearDbRouteCache();
    }
}
