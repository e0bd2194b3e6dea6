/*
 * Maps the stored license source code to a source type and reads that source's service settings
 * from the license section of the configuration.
 */
package kd.bos.mc.license;

import kd.bos.mc.MCProperties;

/**
 * 租户许可来源(mc_tenants.licensesource)，各来源的许可服务地址及凭证取自配置文件license节点
 */
public enum LicenseSource {
    /**
     * 私有云：从企业云平台制作、下载许可
     */
    PRIVATE("0", "企业云平台"),
    /**
     * 公有云：从许可服务下载租户许可
     */
    PUBLIC("1", "公有云许可服务"),
    /**
     * 伙伴ISV：从伙伴许可服务下载租户许可
     */
    ISV("2", "伙伴ISV许可服务");

    private final String value;
    private final String description;

    LicenseSource(String value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * 按值获取许可来源，未设置时为私有云
     */
    public static LicenseSource get(String value) {
        for (LicenseSource source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        // A null or unknown value, including an unset field, resolves to PRIVATE.
        return PRIVATE;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFromPublic() {
        return this == PUBLIC;
    }

    public boolean isFromIsv() {
        return this == ISV;
    }

    /**
     * 许可服务地址
     */
    public String getApi() {
        return getConfig("api");
    }

    /**
     * 伙伴ISV开发许可服务地址
     */
    public String getIsvApi() {
        return getConfig("isvApi");
    }

    public String getClientId() {
        return getConfig("clientId");
    }

    public String getClientSecret() {
        return getConfig("clientSecret");
    }

    private String getConfig(String key) {
        // The key is the lowercased constant name plus the suffix, so PUBLIC.getApi reads
        // "public.api" and ISV.getClientId reads "isv.clientId".
        return MCProperties.get4Lic(name().toLowerCase() + "." + key);
    }
}
