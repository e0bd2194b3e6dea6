/*
 * Caches three lookups in one static map so repeated calls skip the query: all database connection
 * records, all dbKey id/number rows, and all routekey-to-dbkey rows. Each getter loads its entry
 * on first use. The clear methods drop one entry or all of them so that the next getter call
 * queries again; nothing else refreshes a cached result.
 */
package kd.bos.mc.cache;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 部署缓存管理
 */
public class DeployCacheManager {
    private DeployCacheManager() {
    }

    /**
     * Shared by all threads; each key holds the whole result of one query, stored as Object and
     * cast back by its getter.
     */
    private static ConcurrentMap<String, Object> cache = new ConcurrentHashMap<>(10);
    private static final String DB_KEY_CACHE_KEY = "dbKeyCacheKey";
    private static final String DB_ROUTE_CACHE_KEY = "dbRouteCacheKey";
    private static final String DB_CONNECTION_CACHE_KEY = "dbConnectionCacheKey";

    public static void clearDbConnectionCache() {
        // After this call, the next getAllDbConnection queries the connection records again
        // instead of returning the loaded array.
        cache.remove(DB_CONNECTION_CACHE_KEY);
    }

    public static void clearDbKeyCache() {
        cache.remove(DB_KEY_CACHE_KEY);
    }

    public static void clearDbRouteCache() {
        cache.remove(DB_ROUTE_CACHE_KEY);
    }

    public static void clearCache() {
        // Drops all three entries at once, so each getter reloads on its next call.
        cache.clear();
    }

    public static DynamicObject[] getAllDbConnection() {
        DynamicObject[] connections = (DynamicObject[]) cache.get(DB_CONNECTION_CACHE_KEY);
        if (Objects.isNull(connections)) {
            // Loads every field listed for DbConnectionEntity with no filter, so all connection
            // records are held in memory.
            connections = BusinessDataServiceHelper.load("mc_dbconnection_entity", EntityUtils.getAllFieldStr(DbConnectionEntity.class), null);
            // A null load result is cached as an empty array, so later calls return that empty
            // array instead of querying again.
            if (Objects.isNull(connections)) {
                cache.put(DB_CONNECTION_CACHE_KEY, new DynamicObject[0]);
            } else {
                cache.put(DB_CONNECTION_CACHE_KEY, connections);
            }
        }
        return connections;
    }

    /**
     * 获取所配置 dbKey 返回id,number
     *
     * @return
     */
    public static DynamicObjectCollection getAllDbKey() {
        DynamicObjectCollection dbKeys = (DynamicObjectCollection) cache.get(DB_KEY_CACHE_KEY);
        if (Objects.isNull(dbKeys)) {
            // No filter is applied: every dbKey row is fetched, carrying only id and number.
            dbKeys = QueryServiceHelper.query("mc_dbkey_entity", "id,number", null);
            if (Objects.isNull(dbKeys)) {
                cache.put(DB_KEY_CACHE_KEY, new DynamicObjectCollection());
            } else {
                cache.put(DB_KEY_CACHE_KEY, dbKeys);
            }
        }
        return dbKeys;
    }

    /**
     * 获取所有路由 routekey,dbkey
     *
     * @return
     */
    public static DynamicObjectCollection getAllRoute() {
        DynamicObjectCollection routeKeys = (DynamicObjectCollection) cache.get(DB_ROUTE_CACHE_KEY);
        if (Objects.isNull(routeKeys)) {
            // Each row pairs a routekey with its dbkey, and all routes are fetched at once.
            routeKeys = QueryServiceHelper.query("routekey_entity",
                    "routekey,dbkey", null);
            if (Objects.isNull(routeKeys)) {
                cache.put(DB_ROUTE_CACHE_KEY, new DynamicObjectCollection());
            } else {
                cache.put(DB_ROUTE_CACHE_KEY, routeKeys);
            }
        }
        return routeKeys;
    }

}
