// Stand-in for the Cosmic host's OnGetControlArgs: a control asked for by key; a plug-in may make it.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
