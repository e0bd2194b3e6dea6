// Stand-in for the Cosmic host's KeyValue: a key with a caption and extra values (an export column).
package kd.bos.entity.datamodel;

public class KeyValue {
    private final String key;
    private final String value;
    private final Object[] options;

    public KeyValue(String key, String value, Object[] options) {
        this.key = key;
        this.value = value;
        this.options = options;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Object[] getOptions() {
        return options;
    }
}
