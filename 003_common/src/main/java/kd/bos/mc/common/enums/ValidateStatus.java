/*
 * Maps validation states to one-letter codes and display labels; the static lookup turns a stored
 * code back into its label, and two fixed code lists group the finished states and the problem
 * states.
 */
package kd.bos.mc.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public enum ValidateStatus {

    SUCCESS( "A", "成功"),

    FAILED( "B", "失败"),

    NOT_RUN( "C", "未运行"),

    RUNNING( "D", "运行中"),

    WARNING( "E", "警告"),

    ERROR( "F", "异常");

    private String code;

    private String status;

    ValidateStatus(String code, String status) {
        this.code = code;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are shared singletons, so a setter changes the value for every user of that
     * constant; the lookup in getStatus(String) follows the new code, but the two lists below keep
     * the codes read at class initialisation.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Scans all constants in declaration order; a code matching none falls back to ERROR's label,
     * so "C" yields NOT_RUN's label while "Z" yields ERROR's.
     */
    public static String getStatus(String code) {

        String status = ValidateStatus.ERROR.getStatus();
        for (ValidateStatus value : ValidateStatus.values()) {
            if(StringUtils.equals(value.getCode(), code)) {
                status = value.getStatus();
                break;
            }
        }
        return status;
    }

    /**
     * Codes A, B, E and F, meaning every state except NOT_RUN and RUNNING.
     */
    public final static List<String> COMPLETE_STATUS = Lists.newArrayList(SUCCESS.getCode(),
            FAILED.getCode(), WARNING.getCode(), ERROR.getCode());

    /**
     * COMPLETE_STATUS without SUCCESS.
     */
    public final static List<String> PROBLEM_STATUS = Lists.newArrayList(FAILED.getCode(),
            WARNING.getCode(), ERROR.getCode());
}
