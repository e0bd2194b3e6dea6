/*
 * Maps the modification flags "+", "-" and "*" to audit operation types, each carrying the display
 * label that getCode returns.
 */
package kd.bos.mc.auditlog;

/**
 * 审计日志操作类型
 */
public enum AuditLogTypeEnum {
    ADD("+", "新增"),
    DEL("-", "删除"),
    MODIFY("*", "修改");

    private final String flag;
    private final String code;

    AuditLogTypeEnum(String flag, String code) {
        this.flag = flag;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按修改标识(+新增，-删除，其他为修改)获取操作类型
     */
    public static AuditLogTypeEnum getAuditLogTypeEnumByFlag(String flag) {
        for (AuditLogTypeEnum type : values()) {
            if (type.flag.equals(flag)) {
                return type;
            }
        }
        // A null or unrecognised flag falls back to MODIFY.
        return MODIFY;
    }
}
