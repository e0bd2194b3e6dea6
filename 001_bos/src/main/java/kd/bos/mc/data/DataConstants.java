/*
 * Holds the configuration key for the tenant data reporting address.
 */
package kd.bos.mc.data;

import kd.bos.mc.MCProperties;

/**
 * data(DATA1)相关常量
 */
public class DataConstants {

    /**
     * 配置文件中DATA1数据上报地址的key
     */
    private static final String KEY_DATA_ONE_URL = "dataOne.url";

    private DataConstants() {
    }

    /**
     * 租户数据上报地址
     */
    public static String getApi4Tenants() {
        // Returns whatever MCProperties holds for the dataOne.url key.
        return MCProperties.get(KEY_DATA_ONE_URL);
    }
}
