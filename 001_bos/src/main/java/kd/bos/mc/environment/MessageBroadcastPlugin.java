/*
 * Form plugin that broadcasts a titled rich-text message to chosen data centers of one cluster,
 * whose id arrives as the custom parameter "envId". The data center picker is limited to centers
 * enabled for that cluster. Clicking broadcast checks duration, title, message and selection, then
 * asks for confirmation. Only a Yes answer with the matching callback id sends the message through
 * BroadcastUtils, and every outcome is shown to the user and written to the broadcast_history log.
 */
package kd.bos.mc.environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class MessageBroadcastPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MessageBroadcastPlugin.class);

    private static final String BUTTON_BROADCAST = "broadcast";

    @Override
    public void registerListener(EventObject e) {

        // Toolbar clicks drive itemClick, and the datacenters field's picker is routed to
        // beforeF7Select on this plugin.
        this.addItemClickListeners("toolbarap");
        BasedataEdit userEdit = (BasedataEdit) this.getControl("datacenters");
        userEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        Long envId = (Long) this.getView().getFormShowParameter().getCustomParam("envId");

        // The picker lists only ids returned for the cluster in envId. The filter is applied only
        // when the picker opens as a list.
        List<Long> enableDCIDByClusterID = DataCenterService.getEnableDCIDByClusterID(envId);
        FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
        if(showParameter instanceof ListShowParameter){
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", enableDCIDByClusterID));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        if(MessageBroadcastPlugin.BUTTON_BROADCAST.equals(itemKey)){

            String title = (String) this.getModel().getValue("title");
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
            String message = richTextEditor.getText();
            Integer duringTime = (Integer) this.getModel().getValue("duringtime");

            // A duration of 0 is rejected; a null duration does not match 0 and passes this check.
            if(Objects.equals(duringTime, 0)){
                this.getView().showTipNotification("请填写广播的持续时间。");
                return;
            }
            // Blank means null, empty or whitespace-only, for either the title or the message.
            if(StringUtils.isAnyBlank(message, title)){
                this.getView().showTipNotification("请填写需要广播的标题及消息内容。");
                return;
            }

            DynamicObjectCollection datacenters = (DynamicObjectCollection) this.getModel().getValue("datacenters");
            if(Objects.isNull(datacenters) || datacenters.isEmpty()){
                this.getView().showTipNotification("请选择需要广播的数据中心。");
                return;
            }

            // The callback id equals BUTTON_BROADCAST, which is what confirmCallBack tests before
            // sending.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(MessageBroadcastPlugin.BUTTON_BROADCAST, this);
            this.getView().showConfirm("该消息将会展示在苍穹页面，请确认是否发送", MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes, including closing the box, sends nothing.
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if (MessageBroadcastPlugin.BUTTON_BROADCAST.equals(messageBoxClosedEvent.getCallBackId())) {
            messageBroadcast();
        }
    }

    /**
     * Reads title, message, duration and selection again from the model at confirmation time, then
     * sends them in one call.
     */
    private void messageBroadcast() {

        Long envId = (Long) this.getView().getFormShowParameter().getCustomParam("envId");

        String title = (String) this.getModel().getValue("title");
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
        String message = richTextEditor.getText();
        Integer duringTime = (Integer) this.getModel().getValue("duringtime");

        DynamicObjectCollection datacenters = (DynamicObjectCollection) this.getModel().getValue("datacenters");
        List<String> dcIdCol = new ArrayList<>();
        for(DynamicObject datacenter : datacenters){
            // Each selected row's fbasedataid_Id is collected and joined with commas, so centers
            // 101 and 102 give "101,102".
            dcIdCol.add(datacenter.getString("fbasedataid_Id"));
        }
        String dcIds = String.join(",", dcIdCol);

        try {
            // A false return shows an error and logs a short failure text. An IOException or
            // KDException instead logs its message to broadcast_history and the stack trace to the
            // logger.
            boolean broadcastSuccess = BroadcastUtils.messageBroadcast(envId, dcIds, title, message, duringTime);
            if(broadcastSuccess){
                this.getView().showSuccessNotification("消息广播成功。");
                Tools.addLog("broadcast_history", "消息广播", "消息广播成功。");
            } else {
                this.getView().showErrorNotification("消息广播失败，详情请查看操作日志。");
                Tools.addLog("broadcast_history", "消息广播", "消息广播失败。");
            }
        } catch (IOException | KDException e) {
            String msg = String.format("消息广播失败，失败原因：%s", e.getMessage());
            this.getView().showErrorNotification("消息广播失败，详情请查看操作日志。");
            Tools.addLog("broadcast_history", "消息广播", msg);
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
