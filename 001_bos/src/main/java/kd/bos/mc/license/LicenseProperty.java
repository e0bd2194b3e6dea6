/*
 * Immutable key-value pair, set once in the constructor and read through the two getters.
 */
package kd.bos.mc.license;

/**
 * 许可文件中的一项属性
 */
public class LicenseProperty {

    private final String key;
    private final String value;

    public LicenseProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
