/*
 * Form plugin that, when new data is created, puts the markdown custom parameter passed by the
 * opener into the markdownap Markdown control.
 */
package kd.bos.mc.upgrade;

import java.util.EventObject;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SepDescription extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        final String markdownText = (String) getView().getFormShowParameter().getCustomParam("markdown");
        Markdown markdownap = (Markdown) getControl("markdownap");
        markdownap.setText(markdownText);
    }
}
