/*
 * Shows the detail page for one upgrade run. On creation it loads the run's status log, either as
 * passed in or looked up by update id, then fills the header and embeds one child form per logged
 * segment, up to eleven, into numbered panels. Each child form's page id is cached under
 * "processCode_updateId". While the run's overall stat is updating, the progress bar runs, and
 * each onProgress tick re-reads the log and refreshes every child form's rows, arrow and timing,
 * stopping once the percent reaches 100 or a finish status appears. During refreshes, a single
 * confirmation box asks for a manual service restart, and closing it releases the environment's
 * restart marker.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.UpgradeDcInfo;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.upgrade.flow.service.UpgradeExecution;
import kd.bos.mc.utils.Markers;

import org.slf4j.Logger;

/**
 * 升级详情页
 */
public class UpgradeDetailFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeDetailFormPlugin.class);
    /**
     * Panels are keyed pnl_content1 to pnl_content11, so segments after the eleventh get no child
     * form; with 13 segments the loop breaks when index reaches 12.
     */
    private static final int MAX_INDEX = 11;
    /**
     * The environment id is appended to this prefix to form the callback id, and confirmCallBack
     * strips it off again.
     */
    private static final String CALLBACK_TIP_RESTART = "CallbackTipRestart";
    /**
     * Page-cache key holding "true" once the restart box has been shown, so later refresh calls do
     * not show it again.
     */
    private static final String HAS_SHOWED_TIP_BOX = "hasShowedTipBox";

    /**
     * Builds the page once. A missing status log aborts with error code 626. The updateId and
     * envId custom params are unboxed straight to long, so both must be present as Long values.
     * They are copied into the model fields updateid and envid, which onProgress, refresh and
     * tipRestart read later.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONObject statusLog = getStatusLog(parameter);
        if (statusLog == null) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(626), "无法获取此次升级的状态信息，可能相关日志已被删除。");
            throw new KDException(errorCode, new Object[0]);
        }
        long updateId = (long) parameter.getCustomParam("updateId");
        long envId = (long) parameter.getCustomParam("envId");
        this.getModel().setValue("updateid", updateId);
        this.getModel().setValue("envid", envId);
        String stat = statusLog.getString("stat");
        this.showUpgradeContent(statusLog, updateId, envId, stat);
        this.setTitle(envId, statusLog);
        ProgressBar progressBar = this.getControl("progress_bar");
        // Only a running upgrade animates the bar; a finished one is drawn at 100 percent with the
        // completion text.
        if (this.isUpdating(stat)) {
            progressBar.start();
            this.updateProgressDesc("开始升级");
        } else {
            progressBar.setPercent(100);
            this.updateProgressDesc("升级完毕");
        }
        this.setPanelVisible(stat);
    }

    /**
     * Registers this plugin with the bar so its ticks arrive in onProgress.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progress_bar");
        progressBar.addProgressListener(this);
    }

    /**
     * Each tick re-reads the log by the stored update id. If the log is gone, the bar is finished
     * at 100. Otherwise the child forms are refreshed before the percent is reported.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        long updateId = (long) this.getModel().getValue("updateid");
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (statusLog == null) {
            e.setProgress(100);
            this.stop();
        } else {
            this.refresh();
            // The "process" value is unboxed to int, so the log must carry it.
            int percent = statusLog.getInteger("process");
            String state = statusLog.getString("stat");
            if (percent >= 100 || UpgradeStatus.getFinishStatus().contains(state)) {
                // Holding at 99, waiting five seconds and refreshing again shows segment states
                // written after the percent hit 100, before the bar completes.
                e.setProgress(99);
                try {
                    Thread.sleep(5000);
                    this.refresh();
                    e.setProgress(100);
                } catch (Exception ex) {
                    LOG.error("Upgrade Detail Refresh Error", ex);
                }
                this.stop();
            } else {
                e.setProgress(percent);
            }
        }
    }

    /**
     * Only restart-tip callbacks are handled. For example, "CallbackTipRestart42" yields env id
     * 42, and that environment's restart marker is force-released.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (callBackId.startsWith(CALLBACK_TIP_RESTART)) {
            String envId = callBackId.replace(CALLBACK_TIP_RESTART, "");
            Markers.restartMarker(Long.parseLong(envId)).forceRelease();
        }
    }

    /**
     * The panel index starts at 1 and goes up once per shown segment. A segment's arrow class is
     * the bottom one when the page comes from history for a finished run, or when that segment is
     * updating; otherwise it is the right one. Data-center steps get a card form, and other steps
     * get a step table fed with the segment's steps object.
     */
    private void showUpgradeContent(JSONObject statusLog, long updateId, long envId, String state) {
        if (statusLog == null) {
            return;
        }
        JSONArray allSegment = statusLog.getJSONArray("info");
        if (allSegment == null || allSegment.isEmpty()) {
            return;
        }
        int index = 1;
        String upgradeType = statusLog.getString("upgradeType");
        boolean isBgUpgrade = StringUtils.equals(upgradeType, UpgradeType.BLUE_GREEN.getCode());
        for (Object item : allSegment) {
            if (index > MAX_INDEX) {
                break;
            }
            JSONObject segment = (JSONObject) item;
            String code = segment.getString("processCode");
            String status = segment.getString("status");
            String kdFont = "kdfont kdfont-right";
            if (this.isFromHistoryAndFinishUpgrade(state) || this.isUpdating(status)) {
                kdFont = "kdfont kdfont-bottom";
            }
            String panelKey = "pnl_content" + index;
            String stat = statusLog.getString("stat");
            Map<String, Object> customParams = this.createCommonParams(stat, segment, kdFont, updateId, envId);
            if (UpgradeExecution.UPGRADE_DC_STEPS.contains(code)) {
                // Data-center steps need the log's "dcIds" array.
                List<String> dcIds = statusLog.getJSONArray("dcIds").toJavaList(String.class);
                // The page key is processCode_updateId, which is the same key refresh uses to find
                // the child view.
                this.showUpgradeContent(dcIds, customParams, code + "_" + updateId, panelKey, isBgUpgrade);
            } else {
                JSONObject steps = segment.getJSONObject("steps");
                customParams.put("updateSteps", steps);
                this.showUpgradeContent(customParams, code + "_" + updateId, panelKey);
            }
            index++;
        }
    }

    /**
     * The ids are joined with commas, so ["1","2"] becomes "1,2". A null or empty list skips the
     * lookup, and dc_info becomes an empty JSON array.
     */
    private void showUpgradeContent(List<String> dcIds, Map<String, Object> customParams, String pageKey, String panelKey, boolean isBgUpgrade) {
        List<UpgradeDcInfo> dcInfo = new ArrayList<>();
        if (dcIds != null && !dcIds.isEmpty()) {
            dcInfo = DataCenterService.getUpgradeDcInfo(String.join(",", dcIds), isBgUpgrade);
        }
        customParams.put("dc_info", JSON.toJSONString(dcInfo));
        this.showUpgradeContent("mc_upgrade_dc_card", panelKey, pageKey, customParams);
    }

    private void showUpgradeContent(Map<String, Object> customParams, String pageKey, String panelKey) {
        this.showUpgradeContent("mc_upgrade_step_table", panelKey, pageKey, customParams);
    }

    /**
     * Opens the form inside the given panel in add-new status. Its page id is cached under pageKey
     * so refresh can later get the child view from it.
     */
    private void showUpgradeContent(String formId, String panelKey, String pageKey, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(panelKey);
        parameter.setCustomParams(customParams);
        this.getPageCache().put(pageKey, parameter.getPageId());
        this.getView().showForm(parameter);
    }

    /**
     * The restart flag is read once per pass. For each segment, the child view is found through
     * its cached page id. An updating segment also sets the main description and flips its arrow.
     * Then the restart tip, row contents and timing are updated. sendFormAction pushes the child
     * view's changes to the client.
     */
    private void refresh() {
        long updateId = (long) this.getModel().getValue("updateid");
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (statusLog != null) {
            boolean hasShowedTipBox = Boolean.parseBoolean(this.getPageCache().get(HAS_SHOWED_TIP_BOX));
            JSONArray segments = (JSONArray) statusLog.get("info");
            for (Object object : segments) {
                JSONObject segment = (JSONObject) object;
                String state = statusLog.getString("stat");
                String status = segment.getString("status");
                String processCode = segment.getString("processCode");
                String pageId = this.getPageCache().get(processCode + "_" + updateId);
                IFormView stepView = this.getView().getView(pageId);
                if (this.isUpdating(status)) {
                    String description = segment.getString("description");
                    // The label reads the fixed prefix followed by the segment description.
                    this.updateProgressDesc("正在进行" + description);
                    this.vectorSwitch(stepView, status);
                }
                this.tipRestart(hasShowedTipBox, processCode, status, state);
                this.updateContent(stepView, segment, processCode);
                this.updateView(stepView, segment, status, updateId);
                this.getView().sendFormAction(stepView);
            }
        }
    }

    /**
     * Stops the bar and replaces the description with the completion text.
     */
    private void stop() {
        ProgressBar progressBar = this.getControl("progress_bar");
        progressBar.stop();
        this.updateProgressDesc("升级完毕");
    }

    /**
     * UpgradeExecution computes the child view's progress text and consumed time from the segment,
     * then redraws them.
     */
    private void updateView(IFormView view, JSONObject segment, String status, long updateId) {
        UpgradeExecution execution = new UpgradeExecution(view);
        String progress = execution.getProgress(segment, updateId);
        long consumingTime = execution.getConsumingTime(segment);
        execution.refreshProgress(status, consumingTime, progress);
    }

    private void updateProgressDesc(String text) {
        Label label = this.getControl("lbl_desc");
        label.setText(text);
    }

    /**
     * Uses the same data-center test as showUpgradeContent, so each child form is updated through
     * the grid it actually has: dc_entry for the card, entry for the step table.
     */
    private void updateContent(IFormView view, JSONObject segment, String code) {
        if (UpgradeExecution.UPGRADE_DC_STEPS.contains(code)) {
            this.updateDcContent(view, segment);
        } else {
            this.updateStepsContent(view, segment);
        }
    }

    /**
     * The segment's dc_info is keyed by data-center id; rows whose dcid has no key keep their
     * values. Elapsed time is finishTime minus startTime, or now minus startTime while unfinished,
     * or 0 without a start. For example, start 1000 and finish 61000 give 60000 ms before
     * formatting.
     */
    private void updateDcContent(IFormView view, JSONObject segment) {
        if (segment == null || segment.isEmpty()) {
            return;
        }
        JSONObject dcInfo = segment.getJSONObject("dc_info");
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }
        DynamicObjectCollection entryEntities = view.getModel().getEntryEntity("dc_entry");
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            String dcId = entryEntity.getString("dcid");
            if (!dcInfo.containsKey(dcId)) {
                continue;
            }
            JSONObject dcItem = dcInfo.getJSONObject(dcId);
            String status = dcItem.getString("status");
            entryEntity.set("state", status);
            long elapsedTime = 0;
            if (Objects.nonNull(dcItem.get("startTime"))) {
                long start = dcItem.getLongValue("startTime");
                long end = Objects.isNull(dcItem.get("finishTime")) ? System.currentTimeMillis() : dcItem.getLongValue("finishTime");
                elapsedTime = end - start;
            }
            String costTime = CommonUtils.formatTime(elapsedTime);
            entryEntity.set("costtime", costTime);
        }
        // Redraws the grid after the row values are set.
        view.updateView("dc_entry");
    }

    /**
     * Steps are matched to rows by the row's number field, and rows without a matching entry are
     * skipped. A missing costTime reads as 0. The result column shows UpgradeStatus's description
     * of the step state.
     */
    private void updateStepsContent(IFormView view, JSONObject segment) {
        JSONObject steps = segment.getJSONObject("steps");
        if (steps == null || steps.isEmpty()) {
            return;
        }
        DynamicObjectCollection entryEntities = view.getModel().getEntryEntity("entry");
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            String number = entryEntity.getString("number");
            JSONObject detail = steps.getJSONObject(number);
            if (detail == null || detail.isEmpty()) {
                continue;
            }
            long costTime = detail.getLongValue("costTime");
            entryEntity.set("costtime", CommonUtils.formatTime(costTime));
            entryEntity.set("result", UpgradeStatus.getDescription(detail.getString("state")));
        }
        view.updateView("entry");
    }

    /**
     * An updating status turns the arrow from right to bottom and folds the panel through
     * UpgradeExecution; any other status turns it back to right.
     */
    private void vectorSwitch(IFormView view, String status) {
        UpgradeExecution execution = new UpgradeExecution(view);
        Vector vector = view.getControl("vector");
        if (StringUtils.equals(status, UpgradeStatus.UPDATING.getStatus())) {
            execution.rightToBottom(vector);
            execution.foldPanel();
        } else {
            execution.bottomToRight(vector);
        }
    }

    /**
     * Acts only while the whole run is updating. The flag is written before the box is shown, so
     * later passes skip it while the restart-tip segment keeps executing. It is cleared once that
     * segment reports success, after which an executing state would show the box again. Closing
     * the box reaches confirmCallBack with the env id in the callback id.
     */
    private void tipRestart(boolean hasShowedTipBox, String processCode, String status, String state) {
        if (!this.isUpdating(state)) {
            return;
        }
        if (!hasShowedTipBox && this.isExecutingTipRestart(processCode, status)) {
            this.getPageCache().put(HAS_SHOWED_TIP_BOX, Boolean.TRUE.toString());
            long envId = (long) this.getModel().getValue("envid");
            // The message names the environment looked up by the stored env id.
            String message = String.format("请手动重启苍穹服务[%s](mservice、web及mservice-qing)后点击'确定'。", EnvironmentService.getEnvName(envId));
            Map<Integer, String> btnStyle = new HashMap<>(1);
            btnStyle.put(MessageBoxResult.Cancel.getValue(), "确定");
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_TIP_RESTART + envId, this);
            this.getView().showConfirm(message, "", MessageBoxOptions.OK, ConfirmTypes.Default, listener, btnStyle);
        }
        if (this.isFinishTipRestart(processCode, status)) {
            this.getPageCache().remove(HAS_SHOWED_TIP_BOX);
        }
    }

    /**
     * The title panel and the detail border appear only when the page comes from history. The
     * progress panel is visible only while the run is updating.
     */
    private void setPanelVisible(String state) {
        if (this.isFromHistory()) {
            this.getView().setVisible(Boolean.TRUE, "pnl_title");
            this.setBorder();
        } else {
            this.getView().setVisible(Boolean.FALSE, "pnl_title");
        }
        this.getView().setVisible(this.isUpdating(state), "pnl_progress");
    }

    /**
     * Environment number and name prefer the values recorded in the log and fall back to
     * EnvironmentService lookups by env id. The state label gets text and a font color ("fc")
     * derived from the overall stat.
     */
    private void setTitle(long envId, JSONObject statusLog) {
        String envNumber = statusLog.getString("envNum");
        if (StringUtils.isBlank(envNumber)) {
            envNumber = EnvironmentService.getEnvNumber(envId);
        }
        this.setLabelText("lbl_env_number", envNumber);
        String envName = statusLog.getString("envName");
        if (StringUtils.isBlank(envName)) {
            envName = EnvironmentService.getEnvName(envId);
        }
        this.setLabelText("lbl_env_name", envName);
        String stat = statusLog.getString("stat");
        this.setLabelText("lbl_state", this.getStateDesc(stat));
        String color = this.getColorByStatus(stat);
        Map<String, Object> style = new HashMap<>(1);
        style.put("fc", color);
        this.getView().updateControlMetadata("lbl_state", style);
    }

    /**
     * Blank text leaves the label's current text unchanged.
     */
    private void setLabelText(String key, String text) {
        Label label = this.getControl(key);
        if (StringUtils.isNotBlank(text)) {
            label.setText(text);
        }
    }

    /**
     * Builds the nested style s → b → {t, r, b, l}, with every side using the same border value,
     * and applies it to pnl_detail.
     */
    private void setBorder() {
        Map<String, Object> border = new HashMap<>(4);
        String value = "10px_solid_#eaebef";
        border.put("t", value);
        border.put("r", value);
        border.put("b", value);
        border.put("l", value);
        Map<String, Object> borderStyle = new HashMap<>(1);
        borderStyle.put("b", border);
        Map<String, Object> style = new HashMap<>(1);
        style.put("s", borderStyle);
        this.getView().updateControlMetadata("pnl_detail", style);
    }

    /**
     * A log passed as "updateLog" wins. Otherwise it is fetched by "updateId", which defaults to 0
     * when absent; null is returned if neither yields a log.
     */
    private JSONObject getStatusLog(FormShowParameter parameter) {
        Map<String, Object> customParams = parameter.getCustomParams();
        JSONObject statusLog = (JSONObject) customParams.getOrDefault("updateLog", null);
        if (statusLog == null) {
            long updateId = (long) customParams.getOrDefault("updateId", 0L);
            statusLog = UpdateService.getStatusLog(updateId);
        }
        return statusLog;
    }

    /**
     * Parameters handed to each child form. The "progressCode" key carries the segment's
     * processCode, "updateInfo" the raw segment, and "updateStatus" the overall run stat rather
     * than the segment's own status.
     */
    private Map<String, Object> createCommonParams(String stat, JSONObject segment, String kdFont, long updateId, long envId) {
        Map<String, Object> customParams = new HashMap<>(4);
        String code = segment.getString("processCode");
        customParams.put("progressCode", code);
        String execute = segment.getString("description");
        customParams.put("updateStep", execute);
        customParams.put("fontClass", kdFont);
        customParams.put("updateId", updateId);
        customParams.put("envId", envId);
        customParams.put("updateInfo", segment);
        customParams.put("updateStatus", stat);
        return customParams;
    }

    /**
     * Four run states have fixed labels here, and any other state uses UpgradeStatus's
     * description. The state must be non-null, since switching on a null String throws.
     */
    private String getStateDesc(String state) {
        switch (state) {
            case "failed":
                return "升级失败";
            case "success":
                return "升级成功";
            case "warning":
                return "升级成功(有警告)";
            case "error":
                return "升级异常";
            default:
                return UpgradeStatus.getDescription(state);
        }
    }

    /**
     * success and skip share one color, while updating and warning each have their own; failed,
     * error and any other value take the default. As above, a null status cannot be switched on.
     */
    private String getColorByStatus(String status) {
        String color;
        switch (status) {
            case "success":
            case "skip":
                color = "#1BA854";
                break;
            case "updating":
                color = "#5582F3";
                break;
            case "warning":
                color = "#FF991C";
                break;
            default:
                color = "#FB2323";
                break;
        }
        return color;
    }

    /**
     * StringUtils.equals makes a null state count as not updating.
     */
    private boolean isUpdating(String state) {
        return StringUtils.equals(state, UpgradeStatus.UPDATING.getStatus());
    }

    /**
     * True only for the restart-tip segment while it is executing; this opens the restart box.
     */
    private boolean isExecutingTipRestart(String processCode, String status) {
        return StringUtils.equals(processCode, ProcessCode.TIPS_RESTART.getProcessCode())
                && StringUtils.equals(status, UpgradeStatus.UPDATING.getStatus());
    }

    /**
     * True only for the restart-tip segment after it succeeds; this clears the shown flag.
     */
    private boolean isFinishTipRestart(String processCode, String status) {
        return StringUtils.equals(processCode, ProcessCode.TIPS_RESTART.getProcessCode())
                && StringUtils.equals(status, UpgradeStatus.SUCCESS.getStatus());
    }

    /**
     * Used to draw every segment arrow expanded when a finished run is viewed from history.
     */
    private boolean isFromHistoryAndFinishUpgrade(String state) {
        boolean isFromHistory = this.isFromHistory();
        return isFromHistory && UpgradeStatus.getFinishStatus().contains(state);
    }

    /**
     * A missing "isFromHistory" parameter means false; a present value is unboxed as a Boolean.
     */
    private boolean isFromHistory() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (boolean) customParams.getOrDefault("isFromHistory", false);
    }

}
