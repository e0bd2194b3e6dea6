/*
 * Return messages for interface responses; OK carries the success text.
 */
package kd.bos.mc.main;

/**
 * 接口返回信息
 */
public enum ErrorCodeEnum {
    OK("操作成功");

    private final String messageName;

    ErrorCodeEnum(String messageName) {
        this.messageName = messageName;
    }

    public String getMessageName() {
        return messageName;
    }
}
