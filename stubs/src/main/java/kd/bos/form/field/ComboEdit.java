// Stand-in for the Cosmic host's ComboEdit: a drop-down field whose items a plug-in may set.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        put("items", items);
    }
}
