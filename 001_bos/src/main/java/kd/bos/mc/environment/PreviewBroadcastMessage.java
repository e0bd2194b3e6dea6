/*
 * Shows the message of one broadcast_history record, chosen by the custom parameter "broadcastId",
 * in the htmlap HTML control when the form's new data is created. If no record matches, the
 * control is left as it is.
 */
package kd.bos.mc.environment;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PreviewBroadcastMessage extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {

        Long broadcastId = (Long) this.getView().getFormShowParameter().getCustomParam("broadcastId");

        DynamicObject object = QueryServiceHelper.queryOne("broadcast_history", "message", new QFilter[]{new QFilter("id", "=",broadcastId)});

        if(Objects.isNull(object)){
            return;
        }

        String msg = object.getString("message");
        Html htmlAp = (Html) this.getControl("htmlap");
        // The stored message text is set as the control's content without any change.
        htmlAp.setConent(msg);
    }
}
