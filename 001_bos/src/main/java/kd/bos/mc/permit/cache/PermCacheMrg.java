/*
 * Keeps per-user permission data in two in-memory concurrent maps keyed by user id: one for the
 * permission map and one for the detail list. It also offers a helper that clears an entity's data
 * cache. Callers fill entries with the set methods and drop them with the clear methods; nothing
 * here expires on its own.
 */
package kd.bos.mc.permit.cache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.entity.cache.DataEntityCacheManager;

/**
 * 用户权限缓存管理
 */
public final class PermCacheMrg {

    /**
     * 用户id -> 集群、租户权限
     */
    private static final ConcurrentMap<Long, Map<String, String>> PERM_CACHE = new ConcurrentHashMap<>();
    /**
     * 用户id -> 权限明细
     */
    private static final ConcurrentMap<Long, List<String>> PERM_DETAIL_CACHE = new ConcurrentHashMap<>();

    private PermCacheMrg() {
    }

    public static Map<String, String> getPerm(long userId) {
        // Returns null when nothing is cached for the user, unlike getPermDetail.
        return PERM_CACHE.get(userId);
    }

    public static void setPerm(long userId, Map<String, String> perm) {
        PERM_CACHE.put(userId, perm);
    }

    public static void clearPerm(long userId) {
        PERM_CACHE.remove(userId);
    }

    public static List<String> getPermDetail(long userId) {
        // A user with no entry gets an immutable empty list, so callers cannot tell an uncached
        // user from one with no details.
        return PERM_DETAIL_CACHE.getOrDefault(userId, Collections.emptyList());
    }

    public static void setPermDetail(long userId, List<String> permDetail) {
        PERM_DETAIL_CACHE.put(userId, permDetail);
    }

    public static void clearPermDetail(long userId) {
        PERM_DETAIL_CACHE.remove(userId);
    }

    public static void clearAllCache() {
        PERM_CACHE.clear();
        PERM_DETAIL_CACHE.clear();
    }

    /**
     * 清理实体的数据缓存
     *
     * @param entityId 实体编码
     */
    public static void clearDataEntityCache(String entityId) {
        new DataEntityCacheManager(entityId).removeByDt();
    }
}
