// Stand-in for the Cosmic host's KeyValue: a key with a caption and extra values (an export column).
package kd.bos.entity.datamodel;

public class KeyValue {
    private final String value;

    public KeyValue(String key, String value, Object[] options) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
