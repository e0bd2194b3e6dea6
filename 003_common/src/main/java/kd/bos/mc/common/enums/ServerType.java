/*
 * Enumerates patch repository server kinds, each carrying a fixed integer code.
 */
package kd.bos.mc.common.enums;

/**
 * 补丁仓库服务器类型
 */
public enum ServerType {

    /**
     * windows本地目录(file://)
     */
    WINDOW(1),

    /**
     * nginx(OpenResty)上传服务
     */
    NGINX(2),

    /**
     * linux服务器(SSH)
     */
    LINUX(3);

    /**
     * Each constant has a fixed code from 1 to 3; no lookup from a code back to its constant
     * exists here.
     */
    private final int code;

    ServerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
