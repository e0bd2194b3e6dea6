/*
 * Shows the broadcast-message history for the clusters passed in the envIds custom parameter, and
 * lets the user preview or withdraw a message. beforeCreateListDataProvider swaps in an inner
 * provider that fetches a page of rows through BroadcastUtils. The provider then fills
 * display-only columns: the cluster name, the data-center names and the two hyperlink labels.
 * Clicking a label either opens a modal preview form or asks for confirmation. The confirmation's
 * callback id carries the broadcast id, so confirmCallBack can parse it back, call
 * BroadcastUtils.deleteBroadcast and report the outcome in a notification and the operation log.
 */
package kd.bos.mc.environment;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 消息广播历史列表：按所选集群(envIds)过滤，预览消息内容，撤回消息
 */
public class BroadcastHistoryListPlugin extends AbstractListPlugin {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(BroadcastHistoryListPlugin.class);

    /**
     * Control key of the list; billListHyperLinkClick reads the focused row's primary key through
     * it.
     */
    private static final String BILL_LIST = "billlistap";
    /**
     * Field keys of the two hyperlink columns: getData writes their labels, and
     * billListHyperLinkClick matches the clicked field against them.
     */
    private static final String FIELD_MESSAGE = "v_message";
    private static final String FIELD_DELETE = "v_delete";
    /**
     * Prefix of the confirm callback id with the broadcast id appended, e.g. delete_broadcast_123;
     * confirmCallBack strips the prefix to get 123 back.
     */
    private static final String CALLBACK_DELETE = "delete_broadcast_";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BroadcastHistoryDataProvider());
    }

    /**
     * Non-static inner class, so it can reach the plugin's getView() to read envIds on each fetch.
     */
    class BroadcastHistoryDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // envIds is read again on every page fetch, so the filter always follows what the
            // opener passed in.
            String envIds = (String) getView().getFormShowParameter().getCustomParam("envIds");
            DynamicObjectCollection rows = BroadcastUtils.getHistoryBroadcastMessage(envIds, getQFilters(),
                    getOrderByExpr(), start, limit);
            for (DynamicObject row : rows) {
                row.set("v_cluster", EnvironmentService.getEnvName(row.getLong("clusterid")));
                StringBuilder dcs = new StringBuilder();
                // One query per row reads the broadcast's data-center ids; the names are joined
                // with 、 and no separator comes before the first.
                for (DynamicObject dc : QueryServiceHelper.query("broadcast_history", "datacenters.fbasedataid as dcid",
                        new QFilter[]{new QFilter("id", "=", row.getLong("id"))})) {
                    dcs.append(dcs.length() == 0 ? "" : "、").append(DataCenterService.getDCName(dc.getLong("dcid")));
                }
                row.set("v_datacenters", dcs.toString());
                row.set(FIELD_MESSAGE, "预览");
                row.set(FIELD_DELETE, "撤回");
            }
            getQueryResult().setCollection(rows);
            // The total is counted by running the same query from offset 0 with no effective
            // limit, so paging reflects all matching messages rather than just the current page.
            int total = BroadcastUtils.getHistoryBroadcastMessage(envIds, getQFilters(), getOrderByExpr(), 0,
                    Integer.MAX_VALUE).size();
            getQueryResult().setDataCount(total);
            getQueryResult().setBillDataCount(total);
            return rows;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling, because this plugin handles both link columns
        // itself.
        args.setCancel(true);
        BillList billList = this.getControl(BILL_LIST);
        Long broadcastId = (Long) billList.getFocusRowPkId();
        // With no focused row there is nothing to preview or withdraw.
        if (broadcastId == null) {
            return;
        }
        if (FIELD_MESSAGE.equals(args.getFieldName())) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("mc_broadcast_preview");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("broadcastId", broadcastId);
            this.getView().showForm(fsp);
        } else if (FIELD_DELETE.equals(args.getFieldName())) {
            this.getView().showConfirm("撤回后苍穹页面将不再展示该消息，请确认是否撤回", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_DELETE + broadcastId, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only a Yes answer to a withdraw confirmation goes on; any other confirm raised from this
        // view is ignored.
        if (!MessageBoxResult.Yes.equals(e.getResult()) || !callBackId.startsWith(CALLBACK_DELETE)) {
            return;
        }
        try {
            // A false result only shows a failure notification. A thrown IOException or
            // KDException also writes its message to the operation log and its stack trace to the
            // logger.
            if (BroadcastUtils.deleteBroadcast(Long.parseLong(callBackId.substring(CALLBACK_DELETE.length())))) {
                this.getView().showSuccessNotification("消息撤回成功。");
                Tools.addLog("broadcast_history", "消息撤回", "消息撤回成功。");
            } else {
                this.getView().showErrorNotification("消息撤回失败。");
            }
        } catch (IOException | KDException ex) {
            this.getView().showErrorNotification("消息撤回失败，详情请查看操作日志。");
            Tools.addLog("broadcast_history", "消息撤回", String.format("消息撤回失败，失败原因：%s", ex.getMessage()));
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
    }
}
