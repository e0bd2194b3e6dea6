// Stand-in for the Cosmic host's AfterF7SelectEvent: base data rows picked into a field (the source is the field).
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
