/*
 * Holds an error code and its message, both set only by the constructor. solution starts as an
 * empty string, and no method in the class changes it.
 */
package kd.bos.mc.common.entity;

import java.io.Serializable;

/**
 * <pre>
 *   校验错误编码，如 MC-003-001
 * </pre>
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 2284358236283375541L;

    /**
     * 错误编码
     */
    private String code;

    /**
     * 错误信息
     */
    private String message;

    /**
     * 解决方案链接，未提供时为空
     */
    private String solution = "";

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getErrorCode() {
        return code;
    }

    /**
     * Returns the stored message unchanged; no formatting happens here.
     */
    public String getFormatMessage() {
        return message;
    }

    public String getSolution() {
        return solution;
    }
}
