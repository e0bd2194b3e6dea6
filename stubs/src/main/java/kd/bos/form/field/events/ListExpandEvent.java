// Stand-in for the Cosmic host's ListExpandEvent: a list row expanded (its primary key).
package kd.bos.form.field.events;

import java.util.EventObject;

public class ListExpandEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object pkId;

    public ListExpandEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
