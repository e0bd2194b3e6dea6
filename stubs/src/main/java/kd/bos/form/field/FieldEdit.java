// Stand-in for the Cosmic host's FieldEdit: the editor of one field of the page's model.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        put("mustInput", mustInput);
    }
}
