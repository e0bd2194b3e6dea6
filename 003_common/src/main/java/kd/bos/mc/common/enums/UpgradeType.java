/*
 * Enumerates upgrade kinds, each with a fixed string code from 1 to 5.
 */
package kd.bos.mc.common.enums;

/**
 * 升级类型，编码记录在升级记录statuslog的upgradeType中
 */
public enum UpgradeType {

    /**
     * 普通升级
     */
    GENERAL("1"),

    /**
     * 蓝绿升级
     */
    BLUE_GREEN("2"),

    /**
     * 灰度升级
     */
    GRAY("3"),

    /**
     * 业务数据升级（蓝绿后台升级）
     */
    BUSINESS_DATA("4"),

    /**
     * MC自身升级
     */
    MC_SELF("5");

    /**
     * Codes are strings, not ints, and this enum has no reverse lookup from a code to its
     * constant.
     */
    private final String code;

    UpgradeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
