package kd.bos.mc.utils;

import kd.bos.cache.CacheFactory;

/**
 * 按当前用户缓存管理中心界面数据
 */
public class CacheMCData {

    private static final int DEFAULT_TIMEOUT = 30 * 60;

    private CacheMCData() {
    }

    /**
     * @param ns    命名空间(缓存区域)，如 mc_license
     * @param key   键，按当前用户区分
     * @param value 值
     */
    public static void setAttribute(String ns, String key, String value) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(ns)
                .put(UserUtils.getUserId() + "_" + key, value, DEFAULT_TIMEOUT);
    }
}
