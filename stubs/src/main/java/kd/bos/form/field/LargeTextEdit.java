// Stand-in for the Cosmic host's LargeTextEdit: a large text field whose full text lives in its "_tag" field.
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
