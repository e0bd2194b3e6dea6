// Stand-in for the Cosmic host's CellClickEvent: an entry grid cell clicked.
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldKey;
    private final int row;

    public CellClickEvent(Object source, String fieldKey, int row) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }
}
