/*
 * Form plugin that copies the desc custom parameter from the form's show parameters into the
 * model's desc field when new data is created.
 */
package kd.bos.mc.upgrade;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ShowPatchDescPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        final String desc = (String) getView().getFormShowParameter().getCustomParam("desc");
        getModel().setValue("desc",desc);
    }
}
