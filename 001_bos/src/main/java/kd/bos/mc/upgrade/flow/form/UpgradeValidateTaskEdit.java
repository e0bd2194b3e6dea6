/*
 * Form plugin for an upgrade-validation task bill that builds, runs, shows and exports pre-upgrade
 * checks. On new data it fills one detail row per validation type that applies to the environment.
 * The validate operation either dispatches a new task or resets the abnormal jobs of a saved one,
 * then opens a modal progress form. When that form closes, the bill is refreshed in edit status,
 * display columns are derived, and the parent wizard's buttons are switched. After binding, result
 * controls and an HTML summary banner follow the task status, the grid colours each row's state
 * cell, and export writes the task into an Excel file and reports through the parent view.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.export.ExcelFont;
import kd.bos.mc.common.entity.export.ExcelStyle;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.common.entity.validate.Validator;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.tool.export.ExcelExporter;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.validate.service.ValidatorHelper;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.slf4j.Logger;

/**
 * Registered as the grid's data-bind and hyperlink listener in initialize, so both callbacks
 * depend on that registration running before the grid binds.
 */
public class UpgradeValidateTaskEdit extends AbstractFormPlugin implements EntryGridBindDataListener, HyperLinkClickListener {
    private static final Logger LOG = LoggerBuilder.gotLogger(UpgradeValidateTaskEdit.class);
    /**
     * Controls that appear only once the task status is complete; setVisible shows them exactly
     * when pnl_title is hidden.
     */
    private static final List<String> CTRL_COMPLETE = Lists.newArrayList(
        "pnl_result", "costtime",
        "state", "description",
        "solution", "desc", "time");

    /**
     * Without these registrations, entryGridBindData and hyperLinkClick would never be called for
     * the validate_detail grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("validate_detail");
        entryGrid.addDataBindListener(this);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Validator> validators = ValidatorHelper.getValidators();
        // Precondition: the opener must pass a non-null envId custom param that unboxes to long,
        // otherwise this cast throws before any row is built.
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        this.fillData(validators, envId);
    }

    /**
     * Runs after every bind, including the refresh triggered from closedCallBack, so visibility
     * and the banner always follow the freshly loaded status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setProperties();
    }

    /**
     * Builds one CellStyle per bound row, keyed by that row's grid index, so only the state column
     * of each visible row gets a fore colour; an empty or null batch leaves styles untouched.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            List<RowDataEntity> rows = e.getRows();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            List<CellStyle> styles = new ArrayList<>(rows.size());
            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                DynamicObject entryEntity = row.getDataEntity();
                String state = entryEntity.getString("state");
                CellStyle style = this.createCellStyle(state, index);
                styles.add(style);
            }
            ((EntryGrid) source).setCellStyle(styles);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int index = e.getRowIndex();
        switch (fieldName) {
            case "solution":
                // The solution cell is opened as-is as a URL, so it must hold an address for the
                // link to work.
                String url = (String) this.getModel().getValue("solution", index);
                this.getView().openUrl(url);
                break;
            // Clicks on any other hyperlink field fall through the switch and do nothing.
            case "desc":
                this.showDesc(index);
                break;
        }
    }

    /**
     * Dispatches on operation key after the platform finishes the operation; unknown keys are
     * ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "validate":
                this.validate();
                break;
            case "export":
                this.export();
                break;
            default:
                break;
        }
    }

    /**
     * Only the progress form's callback id is handled; other closed forms leave this view
     * untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "UpgradeValidateCloseCallback")) {
            // The progress form signals a failed start by returning the string "error"; in that
            // case nothing is refreshed, so the bill keeps its previous state.
            if (e.getReturnData() != null && StringUtils.equals(e.getReturnData().toString(), "error")) {
                this.getView().showErrorNotification("启动升级校验任务异常，详情请查看日志。");
                return;
            }
            // Switching the show parameter to edit before refresh makes the reload treat the bill
            // as a saved task, which also makes the next validate take the re-validate branch
            // because the id is then non-zero.
            BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().invokeOperation("refresh");
            // Must follow the refresh, since it reads the reloaded description and costtime values
            // to fill the desc and time columns.
            this.updateData();
            this.updateParentView();
        }
    }

    /**
     * An empty validator list leaves the new bill without billno, status, envid or detail rows.
     */
    private void fillData(List<Validator> validators, long envId) {
        if (validators.isEmpty()) {
            return;
        }

        // The billno is the first 30 of the 36 characters of a random UUID string, and both the
        // task status and every row's state start at the not-run code.
        DynamicObject validateTask = this.getModel().getDataEntity(true);

        // 任务编码
        validateTask.set("billno", UUID.randomUUID().toString().substring(0, 30));

        // 单据状态
        validateTask.set("status", ValidateStatus.NOT_RUN.getCode());

        // 环境ID
        validateTask.set("envid", envId);

        // 构造明细
        DynamicObjectCollection detail = validateTask.getDynamicObjectCollection("validate_detail");
        // Clearing first means calling this again rebuilds the detail instead of appending a
        // second copy.
        detail.clear();
        // Evaluated once and shared by all validators, because it reads a system property, the
        // self-config and the nginx deployment flag for this envId.
        boolean isNotLightWeightLinux = this.isNotLightWeightLinux();
        // Sequence numbers run across all validators, not per category: with validator A giving 3
        // kept types and validator B giving 2, rows get 1–3 then 4–5.
        int seq = 1;
        for (Validator validator : validators) {
            seq = this.fillData(detail, validator, isNotLightWeightLinux, seq);
        }
        int count = 0;
    }

    /**
     * Returns the next free sequence number so the caller can chain validators; a validator
     * without types returns seq unchanged and adds no rows.
     */
    private int fillData(DynamicObjectCollection detail, Validator validator, boolean isNotLightWeightLinux, int seq) {
        List<ValidateType> validateTypes = validator.getValidateTypes();
        if (validateTypes == null || validateTypes.isEmpty()) {
            return seq;
        }

        ValidateCategory category = validator.getCategory();
        String categoryNumber = category.getNumber();
        String categoryName = category.getName();
        for (ValidateType validateType : validateTypes) {
            String typeNumber = validateType.getNumber();
            // Skipped types consume no sequence number, so seq stays contiguous over the rows
            // actually added.
            if (this.isIgnoreValidate(isNotLightWeightLinux, typeNumber)) {
                continue;
            }
            DynamicObject item = detail.addNew();
            item.set("seq", seq++);
            item.set("categorynumber", categoryNumber);
            item.set("category", categoryName);
            item.set("typenumber", typeNumber);
            item.set("type", validateType.getName());
            item.set("comment", validateType.getDescription());
            item.set("state", ValidateStatus.NOT_RUN.getCode());
        }
        return seq;
    }

    /**
     * A task with no detail rows never dispatches and never opens the progress form.
     */
    private void validate() {
        DynamicObject validateTask = this.getModel().getDataEntity(true);
        DynamicObjectCollection detail = validateTask.getDynamicObjectCollection("validate_detail");
        if (detail == null || detail.isEmpty()) {
            return;
        }

        Map<String, Object> customParams = new HashMap<>(10);
        long taskId = validateTask.getLong("id");
        String caption = "升级校验进度";
        int count = detail.size();
        // A non-zero id means the task was already saved: its abnormal jobs are reset and only
        // those are counted, e.g. 12 rows with 2 abnormal jobs report jobCount 2 under the
        // re-validate caption.
        if (taskId != 0) {
            List<Long> abnormalJobIds = ValidateDispatcher.resetValidateJobs(taskId);
            customParams.put("isRevalidate", true);
            customParams.put("revalidateJob", abnormalJobIds);
            caption = "重新校验进度";
            count = abnormalJobIds.size();
        } else {
            // A new task gets its id from the dispatcher, and jobCount stays the full row count.
            taskId = ValidateDispatcher.dispatchTask(validateTask);
            customParams.put("isRevalidate", false);
        }
        customParams.put("taskId", taskId);
        customParams.put("envId", validateTask.getLong("envid"));
        customParams.put("jobCount", count);
        // Adds the wizard values kept in the parent view's page cache; requires a parent view to
        // exist.
        this.addCustomParams(customParams);
        this.showValidateProgress(caption, customParams);
    }

    private void showValidateProgress(String caption, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_validate_progress");
        parameter.setCaption(caption);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        // The callback id must match the one checked in closedCallBack, or the refresh after
        // validation never happens.
        parameter.setCloseCallBack(new CloseCallBack(this, "UpgradeValidateCloseCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Loading and notifications go to the parent view, and hideLoading runs in finally, so the
     * spinner is cleared whether the export succeeds or throws.
     */
    private void export() {
        IFormView parentView = this.getView().getParentView();
        parentView.showLoading(new LocaleString("正在引出..."));
        try {
            this.exportData();
            parentView.showSuccessNotification("引出成功。");
        } catch (Throwable ex) {
            LOG.error("升级校验结果引出失败", ex);
            parentView.showErrorNotification(String.format("引出失败：%s", ex.getMessage()));
        } finally {
            parentView.hideLoading();
        }
        // Sends the parent view's queued actions (loading, notification) through this view so the
        // client actually receives them.
        this.getView().sendFormAction(parentView);
    }

    /**
     * try-with-resources closes the exporter after download has produced its URL, even when a step
     * throws.
     */
    private void exportData() throws Throwable {
        DynamicObject task = this.getModel().getDataEntity(true);
        try (ExcelExporter exporter = new ExcelExporter()) {
            this.createHeader(exporter, task);
            this.createEntity(exporter, task);
            this.download(exporter);
        }
    }

    private void download(ExcelExporter exporter) throws Throwable {
        MainEntityType entityType = this.getModel().getDataEntityType();
        // The file name embeds the current time from DateUtils using the pattern given, so
        // repeated exports get distinct names.
        String fileName = String.format("升级校验报告_%s.xlsx", DateUtils.getDate("yyyyMMddHHmmsssss"));
        String url = exporter.exportExcel(entityType, fileName);
        this.getView().download(url);
    }

    /**
     * Row 0 holds the merged, centred title with height 20; row 1 holds total time in column 0 and
     * the translated status in column 4.
     */
    private void createHeader(ExcelExporter exporter, DynamicObject task) {
        // 标题行
        exporter.createCell("升级校验报告", 0, 0);
        exporter.setCellStyle(0, 0, this.createExportStyle(HorizontalAlignment.CENTER));
        exporter.setRowHight(ImmutableMap.of(0, 20F));

        // 校验信息
        long totalTime = task.getLong("totaltime");
        // Total time is written as the raw millisecond count here, unlike the formatted label
        // shown on the form.
        exporter.createCell(String.format("校验总耗时：%d毫秒", totalTime), 1, 0);
        String status = this.getStatus(task.getString("status"));
        exporter.createCell("校验结果：" + status, 1, 4);

        // 单元格范围
        exporter.setCellRange(this.createRanges());
    }

    /**
     * Skips widths, header and rows when there is no detail, leaving only the title block produced
     * by createHeader.
     */
    private void createEntity(ExcelExporter exporter, DynamicObject task) {
        DynamicObjectCollection detail = task.getDynamicObjectCollection("validate_detail");
        if (detail == null || detail.isEmpty()) {
            return;
        }
        exporter.setCellWidth(this.getCellWidth());

        // 标题
        List<String> headers = Lists.newArrayList("检查类", "检查项", "备注", "状态", "耗时", "详细描述", "解决方案");
        // The seven headers in row 2 match the seven columns sized in getCellWidth and the seven
        // cells written per row below.
        exporter.createCells(headers, 2);
        exporter.setRowStyle(2, this.createExportStyle(null));
        exporter.setRowHight(ImmutableMap.of(2, 20F));

        // 明细
        int rowIndex = 3;
        // Data starts at row 3 under the header row, one row per detail entry in collection order,
        // with each cell index advancing from 0 to 6.
        for (DynamicObject item : detail) {
            int cellIndex = 0;
            exporter.createCell(item.getString("category"), rowIndex, cellIndex++);
            exporter.createCell(item.getString("type"), rowIndex, cellIndex++);
            exporter.createCell(item.getString("comment"), rowIndex, cellIndex++);
            exporter.createCell(this.getStatus(item.getString("state")), rowIndex, cellIndex++);
            // costtime is written as its string value plus the millisecond suffix, not through the
            // formatting used for the time column.
            exporter.createCell(item.getString("costtime") + "毫秒", rowIndex, cellIndex++);
            // Exports description_tag, the same field showDesc opens, rather than the derived desc
            // column.
            exporter.createCell(item.getString("description_tag"), rowIndex, cellIndex++);
            exporter.createCell(item.getString("solution"), rowIndex, cellIndex);
            exporter.setRowWrapText(rowIndex);
            rowIndex++;
        }
    }

    /**
     * Blank descriptions open nothing; otherwise the text is shown in a modal large-text form with
     * the lock param set to true.
     */
    private void showDesc(int index) {
        String desc = (String) this.getModel().getValue("description_tag", index);
        if (StringUtils.isBlank(desc)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_largertextedit");
        parameter.setCaption("详细描述");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("largeTextValue", desc);
        parameter.setCustomParam("lock", true);
        this.getView().showForm(parameter);
    }

    /**
     * Copies six page-cache keys from the parent view into the progress form's params; keys absent
     * from the cache are put as whatever get returns for them.
     */
    private void addCustomParams(Map<String, Object> customParams) {
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        customParams.put("upgradeType", parentPageCache.get("upgradeType"));
        customParams.put("path", parentPageCache.get("path"));
        customParams.put("product", parentPageCache.get("product"));
        customParams.put("dcIds", parentPageCache.get("dcIds"));
        customParams.put("upgradeOption", parentPageCache.get("upgradeOption"));
        customParams.put("patchType", parentPageCache.get("patchType"));
    }

    /**
     * Visibility and total time are updated even without detail rows; only the banner needs rows,
     * so an empty detail hides pnl_desc instead.
     */
    private void setProperties() {
        DynamicObject task = this.getModel().getDataEntity(true);
        String status = task.getString("status");
        boolean isComplete = ValidateStatus.COMPLETE_STATUS.contains(status);
        this.setVisible(isComplete);
        long totalTime = task.getLong("totaltime");
        this.updateTotalTime(totalTime);
        DynamicObjectCollection detail = task.getDynamicObjectCollection("validate_detail");
        if (detail == null || detail.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "pnl_desc");
            return;
        }
        this.updateResultContent(status, detail);
    }

    private void setVisible(boolean isComplete) {
        // pnl_title and the CTRL_COMPLETE controls are mutually exclusive: one set is visible
        // exactly when the other is hidden.
        this.getView().setVisible(!isComplete, "pnl_title");
        CTRL_COMPLETE.forEach(x -> this.getView().setVisible(isComplete, x));
    }

    /**
     * CommonUtils.formatTime turns the millisecond total into the label text, unlike the raw count
     * written by export.
     */
    private void updateTotalTime(long totalTime) {
        Label lblTotalTime = this.getControl("lbl_total_time");
        String time = CommonUtils.formatTime(totalTime);
        lblTotalTime.setText(String.format("校验总耗时：%s", time));
    }

    /**
     * Each branch opens a styled div, table and row via addContent, adds an icon cell and a
     * message cell, then the shared tail closes the row, table and div before the HTML is set.
     */
    private void updateResultContent(String status, DynamicObjectCollection detail) {
        StringBuilder content = new StringBuilder();
        // Status "A" renders the green success banner without counting rows; "E" renders the
        // warning banner; every other status renders the red banner.
        switch (status) {
            case "A":
                this.addContent(content, "<div style=\"height:30px; line-height:25px; background-color:#DCFAE4; border:1px solid #A1E6B5; border-radius:25px; padding-left:10px;\">");
                content.append("<td style=\"width:20px\">")
                    .append("<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; text-align:center; line-height:15px; background-color:#18BC71; border-color:#18BC71; color:#FFFFFF; \">✔</div>")
                    .append("</td>")
                    .append("\n");
                content.append("<td>").append("校验成功。").append("</td>").append("\n");
                break;
            case "E":
                this.addContent(content, "<div style=\"height:30px; line-height:25px; background-color:#FFF1D4; border:1px solid #FFE0A6; border-radius:25px; padding-left:10px;\">");
                // Counts only rows in the warning state, e.g. 10 rows with 2 warnings report 2
                // items.
                long count = detail.stream().filter(p -> StringUtils.equals(p.getString("state"), ValidateStatus.WARNING.getCode())).count();
                content.append("<td style=\"width:20px\">")
                    .append("<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; text-align:center; line-height:15px; background-color:#FF991C; border-color:#FF991C; color:#FFFFFF; \">！</div>")
                    .append("</td>")
                    .append("\n");
                content.append("<td>").append(String.format("校验成功（有警告）：升级前合法性校验警告<font color=#FF991C>%d</font>项。", count)).append("</td>").append("\n");
                break;
            default:
                this.addContent(content, "<div style=\"height:30px; line-height:25px; background-color:#FFDBE0; border:1px solid #FFADB6; border-radius:25px; padding-left:10px;\">");
                // The failure text counts rows in the failed state; any other status in this
                // branch falls to the error text.
                if (StringUtils.equals(status, ValidateStatus.FAILED.getCode())) {
                    count = detail.stream().filter(p -> StringUtils.equals(p.getString("state"), ValidateStatus.FAILED.getCode())).count();
                    content.append("<td style=\"width:20px\">")
                        .append("<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; text-align:center; line-height:15px; background-color:#FD6C6A; border-color:#FD6C6A; color:#FFFFFF; \">✖</div>")
                        .append("</td>")
                        .append("\n");
                    content.append("<td>").append(String.format("校验失败：升级前合法性校验失败<font color=#FB2323>%d</font>项。", count)).append("</td>").append("\n");
                } else {
                    // The error text counts every row that is not in the success state, so not-run
                    // and warning rows are included, e.g. 10 rows with 7 successes and 1 warning
                    // report 3.
                    count = detail.stream().filter(p -> !StringUtils.equals(p.getString("state"), ValidateStatus.SUCCESS.getCode())).count();
                    content.append("<td style=\"width:20px\">")
                        .append("<div style=\"width:15px; height:15px; border-radius:50%; border:1px solid; text-align:center; line-height:15px; background-color:#FD6C6A; border-color:#FD6C6A; color:#FFFFFF; \">✖</div>")
                        .append("</td>")
                        .append("\n");
                    content.append("<td>").append(String.format("校验异常：升级前合法性校验异常<font color=#FB2323>%d</font>项。", count)).append("</td>").append("\n");
                }
                break;
        }
        content.append("</tr>").append("\n");
        content.append("</table>").append("\n");
        content.append("</div>");
        Html html = this.getControl("html_desc");
        html.setConent(content.toString());
    }

    /**
     * Opens the outer div with the caller's style and starts the table and row that
     * updateResultContent later closes.
     */
    private void addContent(StringBuilder content, String custom) {
        content.append(custom).append("\n");
        content.append("<table border=\"0\">").append("\n");
        content.append("<tr>").append("\n");
    }

    /**
     * Does nothing until the status is in the complete set, so the parent buttons stay as they are
     * while validation is running or was not started.
     */
    private void updateParentView() {
        String status = (String) this.getModel().getValue("status");
        if (!ValidateStatus.COMPLETE_STATUS.contains(status)) {
            return;
        }

        IFormView parentView = this.getView().getParentView();
        // Failed and error results hide Next and relabel the validate button for a re-run; any
        // other complete status hides validate and shows Next, and export is shown in both cases.
        if (StringUtils.equals(status, ValidateStatus.FAILED.getCode())
            || StringUtils.equals(status, ValidateStatus.ERROR.getCode())) {
            parentView.setVisible(Boolean.FALSE, "btn_next");
            parentView.setVisible(Boolean.TRUE, "btn_export", "btn_validate");
            Map<String, Object> caption = new HashMap<>(1);
            caption.put("zh_CN", "重新校验");
            Map<String, Object> style = new HashMap<>(1);
            style.put("text", caption);
            // Only the zh_CN caption of btn_validate is replaced through its control metadata.
            parentView.updateControlMetadata("btn_validate", style);

        } else {
            parentView.setVisible(Boolean.FALSE, "btn_validate");
            parentView.setVisible(Boolean.TRUE, "btn_export", "btn_next");
        }
        // The parent changes reach the client only through this sendFormAction.
        this.getView().sendFormAction(parentView);
    }

    /**
     * Derives display-only columns after reload: desc mirrors description and time holds
     * formatTime of costtime; updateView then repaints the grid.
     */
    private void updateData() {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("validate_detail");
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            String desc = entryEntity.getString("description");
            entryEntity.set("desc", desc);
            long costTime = entryEntity.getLong("costtime");
            entryEntity.set("time", CommonUtils.formatTime(costTime));
        }
        this.getView().updateView("validate_detail");
    }

    /**
     * A type is skipped when it is one of the five environment checks and the environment counts
     * as lightweight, nginx-served or Windows, or when it is the third-party-package dependency
     * check while CommonUtils.isOpenDependencyValidator returns true.
     */
    private boolean isIgnoreValidate(boolean isNotLightWeightLinux, String typeNumber) {
        // 轻量化部署、部署nginx服务端或windows环境时，跳过环境相关的检查项。
        List<String> envCtrlValidateTypes = Lists.newArrayList(
            ValidateType.TYPE_MACHINE_PATCH.getNumber(),
            ValidateType.TYPE_MACHINE_APPSTORE.getNumber(),
            ValidateType.TYPE_MACHINE_RS.getNumber(),
            ValidateType.TYPE_COMPONENT_REDIS_CONNECT.getNumber(),
            ValidateType.TYPE_COMPONENT_MESSAGE_QUEUE_CONNECT.getNumber());
        boolean ignoreDependencyValidate = CommonUtils.isOpenDependencyValidator() && StringUtils.equals(typeNumber, "dependency_third_party_package");
        // Example: on a Windows path, TYPE_MACHINE_RS is skipped, while an unrelated type is kept
        // unless it is the dependency check with the switch on.
        return (!isNotLightWeightLinux && envCtrlValidateTypes.contains(typeNumber)) || ignoreDependencyValidate;
    }

    /**
     * True only when none of the three conditions hold, so any one of them disables the
     * environment checks.
     */
    private boolean isNotLightWeightLinux() {
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        boolean isNginxServer = UploadUtils.isDeployNginxServer(envId);
        // Boolean.parseBoolean gives false when the lightweightdeploy property is missing.
        boolean isLightWeightDeploy = Boolean.parseBoolean(System.getProperty("lightweightdeploy"));
        JSONObject conf = SelfConfService.getMcSelfConf("patchwarehousepath");
        String path = Tools.getPathString(conf.getString("patchwarehousepath"));
        boolean isWindows = path.startsWith("file://");
        return !isWindows && !isNginxServer && !isLightWeightDeploy;
    }

    /**
     * Colour comes from ValidatorHelper for the state code; the style targets only the state field
     * of the given row index.
     */
    private CellStyle createCellStyle(String state, int index) {
        String color = ValidatorHelper.getColorByState(state);
        CellStyle style = new CellStyle();
        style.setFieldKey("state");
        style.setForeColor(color);
        style.setRow(index);
        return style;
    }

    /**
     * Shared by the title cell (centred) and the header row (null alignment); both get a
     * royal-blue fill, vertical centring and bold white font.
     */
    private ExcelStyle createExportStyle(HorizontalAlignment alignment) {
        ExcelStyle style = new ExcelStyle();
        style.setBackgroundColor(IndexedColors.ROYAL_BLUE);
        style.setAlignmentH(alignment);
        style.setAlignmentV(VerticalAlignment.CENTER);
        ExcelFont font = new ExcelFont("微软雅黑", IndexedColors.WHITE, true);
        style.setFont(font);
        return style;
    }

    /**
     * Read as first row, last row, first column, last column, these ranges line up with
     * createHeader: the title across columns 0–6 of row 0, total time across 0–2 of row 1, and
     * status across 4–6 of row 1, leaving column 3 of row 1 unmerged.
     */
    private List<Integer[]> createRanges() {
        List<Integer[]> ranges = new ArrayList<>();
        ranges.add(new Integer[] {0, 0, 0, 6});
        ranges.add(new Integer[] {1, 1, 0, 2});
        ranges.add(new Integer[] {1, 1, 4, 6});
        return ranges;
    }

    /**
     * Translates a status code into the display text used in both the header and the state column
     * of the export.
     */
    private String getStatus(String code) {
        return ValidateStatus.getStatus(code);
    }

    /**
     * Widths for the seven export columns 0–6, with the widest values given to the description and
     * remark columns.
     */
    private Map<Integer, Integer> getCellWidth() {
        Map<Integer, Integer> cellWidths = new HashMap<>(7);
        cellWidths.put(0, 14);
        cellWidths.put(1, 24);
        cellWidths.put(2, 34);
        cellWidths.put(3, 8);
        cellWidths.put(4, 12);
        cellWidths.put(5, 50);
        cellWidths.put(6, 30);
        return cellWidths;
    }
}
