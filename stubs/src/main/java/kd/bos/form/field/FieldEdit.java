// Stand-in for the Cosmic host's FieldEdit: the editor of one field of the page's model.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        put("mustInput", mustInput);
    }
}
