// Stand-in for the Cosmic host's EntryGridBindDataEvent: the rows an entry grid is bound to.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final List<RowDataEntity> rows;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        super(source);
        this.rows = rows;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }
}
