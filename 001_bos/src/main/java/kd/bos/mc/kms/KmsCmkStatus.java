/*
 * Maps a key's stored integer status code to a constant that carries a display name.
 */
package kd.bos.mc.kms;

/**
 * 主密钥状态
 */
public enum KmsCmkStatus {
    /**
     * 已启用
     */
    ENABLED(1, "已启用"),
    /**
     * 已禁用
     */
    DISABLED(2, "已禁用"),
    /**
     * 已归档
     */
    ARCHIVED(3, "已归档"),
    /**
     * 计划删除
     */
    DELETED(4, "计划删除");

    private int status;
    private String name;

    KmsCmkStatus(int status, String name) {
        this.status = status;
        this.name = name;
    }

    public int getStatus() {
        return this.status;
    }

    public String getName() {
        return this.name;
    }

    /**
     * This is a linear scan over the four constants. A code that matches none of them, such as 0
     * or 5, returns DISABLED rather than null or an exception.
     */
    public static KmsCmkStatus get(int status) {
        for (KmsCmkStatus value : KmsCmkStatus.values()) {
            if (value.status == status) {
                return value;
            }
        }
        return KmsCmkStatus.DISABLED;
    }
}
