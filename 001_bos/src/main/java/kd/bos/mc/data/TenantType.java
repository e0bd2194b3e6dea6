/*
 * Produces the tenant type string sent to the data service by joining a deployment prefix and an
 * environment detail with a hyphen.
 */
package kd.bos.mc.data;

import kd.bos.mc.license.LicenseSource;
import kd.bos.util.StringUtils;

/**
 * 推给data的租户类型枚举值。
 * 推送的值由前缀和明细用"-"拼接而成，如"private-poc"。
 */
public enum TenantType {
    PUBLIC("public", "公有云"),
    PRIVATE("private", "私有云"),
    STANDARD("standard", "正式环境"),
    POC("poc", "POC环境"),
    TEST("test", "测试环境"),
    DEV("dev", "开发环境");

    private String value;
    private String desc;
    private static final String SEPARATOR = "-";
    public static final String SYSTEM_PROPERTY_KEY = "tenant.type";

    TenantType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static String getValue4DataOne(TenantType prefix, TenantType detail) {
        return prefix.getValue() + SEPARATOR + detail.getValue();
    }

    public static String getDefaultValue() {
        return getValue4DataOne(PRIVATE, STANDARD);
    }

    /**
     * A non-empty tenant.type system property takes precedence and is returned unchanged.
     * Otherwise a public license source gives "public-test", and any other source gives the
     * default "private-standard".
     */
    public static String getValue(LicenseSource ls) {
        String type = System.getProperty(SYSTEM_PROPERTY_KEY);
        if (StringUtils.isNotEmpty(type)) {
            return type;
        }
        if (ls.isFromPublic()) {
            return getValue4DataOne(PUBLIC, TEST);
        }
        return getDefaultValue();
    }
}
