/*
 * Shows the progress of one data center within one upgrade run. The custom params give the update
 * id, the data center id and the process code. These filter the "dm_logs" list and select the
 * status read from UpdateService.getDataCenterStatus. On new data the form fills the labels and
 * starts or stops the progress bar, depending on whether the status is final. Each progress-bar
 * tick and each "refresh" operation reads the status again, recolours the status label, shows the
 * total time and reloads the list. Polling stops once the status is final or no log exists.
 * Closing passes the data center id back to the parent.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.io.FilenameUtils;

/**
 * 数据中心子升级信息界面插件
 *
 */
public class UpgradeDmDetailFormPlugin extends AbstractFormPlugin implements SetFilterListener {

    /**
     * Final statuses: a status in this list stops the progress bar, and any other status, such as
     * "执行中", keeps it polling.
     */
    private static final List<String> FINISH_STATUS;

    static {
        FINISH_STATUS = Lists.newArrayList(
            "成功",
            "成功(有警告)",
            "当前最新",
            "失败",
            "错误"
        );
    }

    private long updateId;
    private long dcId;
    private String processCode;

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The values must be boxed as Long for these casts, and a missing key leaves 0.
        this.updateId = (Long) customParams.getOrDefault("updateId", 0L);
        this.dcId = (Long) customParams.getOrDefault("dcId", 0L);
        // The value is read from the "progressCode" key, and a missing key gives an empty string,
        // which turns off the process-code condition in setFilter.
        this.processCode = String.valueOf(customParams.getOrDefault("progressCode", ""));
        // Listeners are attached here, before the form's data is created.
        this.registerListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Labels come from the custom params, while the status and timer need a service call.
        this.initializeDcAndTenant();
        this.initializeStatus();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows always match the run id and the data center. The process code is added only when it
        // is non-blank and not the data-center-wide code, so an empty code or DATACNETER_UPDATE
        // lists every process of that data center.
        QFilter filter = new QFilter("excutenumber", "=", updateId);
        filter.and("datacenterid", "=", dcId);
        if (StringUtils.isNotBlank(this.processCode)
            && !ProcessCode.DATACNETER_UPDATE.getProcessCode().equals(this.processCode)) {
            filter.and("processcode", "=", this.processCode);
        }

        e.getQFilters().add(filter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // Operation keys other than "refresh" and "detail" are ignored.
        switch (opKey) {
        case "refresh":
            this.updateStatus();
            break;
        case "detail":
            this.showDetail();
            break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().returnDataToParent(dcId);
    }

    /**
     * Only text columns are reformatted, and other columns keep their default display.
     */
    private void packageData(PackageDataEvent e) {
        Object source = e.getSource();
        if (source instanceof TextColumnDesc) {
            DynamicObject row = e.getRowData();
            String key = ((TextColumnDesc) source).getKey();
            switch (key) {
            // 用时
            case "costtime":
                this.setCostTime(e, row);
                break;
            // 脚本名称
            case "scriptname":
                this.setScriptName(e, row);
                break;
            }
        }
    }

    private void setCostTime(PackageDataEvent e, DynamicObject row) {
        Date startTime = row.getDate("starttime");
        // A row that has not started shows a zero duration.
        if (startTime == null) {
            e.setFormatValue("0时0分0秒");
            return;
        }
        Date finishTime = row.getDate("finishtime");
        // An unfinished step is timed up to the current server time, so it grows on each refresh:
        // a start of 10:00:00 read at 10:01:30 passes 90000 ms to formatTime.
        if (finishTime == null) {
            finishTime = TimeServiceHelper.now();
        }
        String costTime = CommonUtils.formatTime(finishTime.getTime() - startTime.getTime());
        e.setFormatValue(costTime);
    }

    private void setScriptName(PackageDataEvent e, DynamicObject row) {
        String originalValue = row.getString("scriptname");
        // Keeps only the file name, so "scripts/a/run.sql" shows as "run.sql".
        String newValue = FilenameUtils.getName(originalValue);
        e.setFormatValue(newValue);
    }

    private void refresh() {
        BillList list = this.getControl("dm_logs");
        list.refresh();
    }

    private void showDetail() {
        BillList list = this.getControl("dm_logs");
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        // With no row selected nothing opens; otherwise the row's primary key becomes the taskid
        // query parameter.
        Optional.ofNullable(row).ifPresent(x -> {
            String url = String.format("mcLogDetail.html?taskid=%s", x.getPrimaryKeyValue());
            this.getView().openUrl(url);
        });
    }

    private void registerListener() {
        BillList list = this.getControl("dm_logs");
        list.addSetFilterListener(this);
        list.addPackageDataListener(this::packageData);

        ProgressBar progressBar = this.getControl("dc_progress_bar");
        // Each progress event polls the status again.
        progressBar.addProgressListener(x -> this.updateStatus());
    }

    private void initializeDcAndTenant() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String dcName = String.valueOf(customParams.getOrDefault("dcName", ""));
        // Blank or missing values leave the label text as designed.
        if (StringUtils.isNotBlank(dcName)) {
            Label lblDcName = this.getControl("lbl_dc_name");
            lblDcName.setText(dcName);
        }
        String tenant = String.valueOf(customParams.getOrDefault("tenantNumber", ""));
        if (StringUtils.isNotBlank(tenant)) {
            Label lblTenant = this.getControl("lbl_tenant");
            lblTenant.setText(tenant);
        }
    }

    private void initializeStatus() {
        JSONObject log = UpdateService.getDataCenterStatus(updateId, dcId);
        // With no log yet, the form shows "未执行" and zero time; that status is not final, so the
        // progress bar starts.
        String status = "未执行";
        long elapsedTime = 0L;
        if (log != null) {
            status = log.getString("status");
            elapsedTime = log.getLongValue("elapsedTime");
        }
        this.initializeProgressBar(status);
        this.updateStatus(status, CommonUtils.formatTime(elapsedTime));
    }

    private void updateStatus() {
        JSONObject log = UpdateService.getDataCenterStatus(updateId, dcId);
        // With no log, polling stops and the labels and list stay as they are.
        if (log == null) {
            this.stop();
            return;
        }
        String status = log.getString("status");
        // A final status stops polling, but the labels and list are still updated once more so the
        // final state is shown.
        if (FINISH_STATUS.contains(status)) {
            this.stop();
        }
        String elapsedTime = CommonUtils.formatTime(log.getLongValue("elapsedTime"));
        this.updateStatus(status, elapsedTime);
        this.refresh();
    }

    private void updateStatus(String status, String elapsedTime) {
        Label lblStatus = this.getControl("lbl_status");
        lblStatus.setText(status);
        String color = this.getColorByStatus(status);
        // The "fc" style key sets the label's font colour.
        Map<String, Object> style = new HashMap<>(1);
        style.put("fc", color);
        this.getView().updateControlMetadata("lbl_status", style);
        Label lblTotalTime = this.getControl("lbl_total_time");
        lblTotalTime.setText(elapsedTime);
    }

    private void initializeProgressBar(String status) {
        if (FINISH_STATUS.contains(status)) {
            this.stop();
        } else {
            this.start();
        }
    }

    private void start() {
        ProgressBar progressBar = this.getControl("dc_progress_bar");
        progressBar.start();
    }

    private void stop() {
        ProgressBar progressBar = this.getControl("dc_progress_bar");
        progressBar.stop();
    }

    private String getColorByStatus(String status) {
        String color;
        // Statuses not listed, such as "未执行", fall back to grey.
        switch (status) {
        case "成功":
        case "当前最新":
            color = "#18BC71";
            break;
        case "成功(有警告)":
            color = "#FF991C";
            break;
        case "执行中":
            color = "#5E80EB";
            break;
        case "失败":
        case "错误":
            color = "#FD6C6A";
            break;
        default:
            color = "#666666";
        }
        return color;
    }
}
