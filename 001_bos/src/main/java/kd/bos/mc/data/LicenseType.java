/*
 * Lists the license categories sent to the data service, each with the value actually sent and a
 * display description.
 */
package kd.bos.mc.data;

/**
 * 推给data的license类型枚举值。
 */
public enum LicenseType {
    OFFICIAL("正式", "正式许可"),
    TEMPORARY("临时", "临时许可"),
    POC("poc", "poc"),
    LIGHTWEIGHT("轻量版", "轻量版许可");

    private String value;
    private String desc;

    LicenseType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Maps a stored numeric license type: 2 becomes TEMPORARY's value, and every other number
     * becomes OFFICIAL's.
     */
    public static String getValue4DataOne(int licenseType) {
        // 此处只区分了正式和临时，其他的算作正式
        if (licenseType == 2) {
            return TEMPORARY.getValue();
        }
        return OFFICIAL.getValue();
    }
}
