// Stand-in for the Cosmic host's TabPage: one page of a tab.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        put("text", text == null ? null : text.toString());
    }
}
