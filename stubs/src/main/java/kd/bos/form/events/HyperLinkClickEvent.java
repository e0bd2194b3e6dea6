// Stand-in for the Cosmic host's HyperLinkClickEvent: a hyperlink cell clicked in a grid.
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
