// Stand-in for the Cosmic host's BasedataEdit: a base data field picked from a list (F7).
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(AfterF7SelectListener.class, listener);
    }
}
