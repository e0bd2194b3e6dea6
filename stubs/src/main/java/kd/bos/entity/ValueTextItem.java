// Stand-in for the Cosmic host's ValueTextItem: a value with its shown text (F7 / combo items).
package kd.bos.entity;

public class ValueTextItem {
    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
