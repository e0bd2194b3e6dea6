/*
 * Shows an upgrade's steps in a grid with a progress bar, polls the upgrade status log to refresh
 * the rows, opens each step's log page, and raises restart dialogs. afterCreateNewData builds one
 * grid row per segment of the "status" parameter, along with a matching list of log URLs cached
 * under "mc-logs-url". The URL list and the rows are built in the same order, so beforeDoOperation
 * can use a row index directly as a URL index. While the overall status is updating, each progress
 * tick reloads the status log and runs updateSegView, which matches rows by their description
 * text. A page-cache flag limits each restart step to one confirm dialog, and confirmCallBack
 * handles the user's answer.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mc.Constants;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Markers;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @description 升级信息
 */

public class UpgradePlugin extends AbstractFormPlugin {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradePlugin.class);

    private static final String PAGE_LOG_DETAIL = "mcLogDetail.html";
    private static final String PAGE_LOG_TABLE = "mcLogTable.html";
    /**
     * Page-cache key holding "true" once a restart dialog has been shown; it is removed when a
     * restart segment succeeds, so the next restart step can show its own dialog.
     */
    private static final String HAS_SHOWED_TIP_BOX = "hasShowedTipBox";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String PROGRESS_BAR = "progressbarap";
    /**
     * Callback ids for the manual-restart dialog add the env id to this prefix, e.g.
     * "change_confirm42"; confirmCallBack removes the prefix and parses 42.
     */
    private static final String CALLBACK_TIP_RESTART = "change_confirm";
    private static final String CALLBACK_SELF_RESTART = "selfrestart_confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "status" parameter is expected to carry "process" (a percentage), "stat" (the
        // overall status key) and "info" (an array of segments).
        JSONObject statusLog = (JSONObject) this.getView().getFormShowParameter().getCustomParam("status");
        Long updateId = (Long) this.getView().getFormShowParameter().getCustomParam("updateId");
        Long envId = parseEnvId(this.getView().getFormShowParameter().getCustomParam("envId"));
        // Without an env id no rows are created, no URLs are cached and the progress bar is not
        // configured.
        if (Objects.isNull(envId)) {
            return;
        }

        int process = statusLog.getInteger("process");
        String stat = statusLog.getString("stat");
        JSONArray allSegment = (JSONArray) statusLog.get("info");
        List<String> logUrls = new ArrayList<>(); // 缓存所有url
        // Segments are added in array order, and logUrls fills in that same order, so URL index i
        // belongs to grid row i.
        initSegView(envId, updateId, allSegment, logUrls, stat);
        this.getPageCache().put("mc-logs-url", SerializationUtils.toJsonString(logUrls));

        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        //如果百分比小于100，启动progressBar
        if (process < UpgradeUtil.UPGRADE_FULL_PROGRESS && UpgradeStatus.UPDATING.getStatus().equals(stat)) {
            progressBar.setPercent(process);
            progressBar.start();
        } else {
            progressBar.setPercent(UpgradeUtil.UPGRADE_FULL_PROGRESS);
        }
    }

    /**
     * Creates one entry row per segment, showing the localized status and the consumed time, and
     * records a log URL for each row.
     */
    private void initSegView(long envId, long updateId, JSONArray allSegment, List<String> logUrls, String stat) {
        for (Object o : allSegment) {
            JSONObject segment = (JSONObject) o;
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("execute", segment.getString("description"), row);
            this.getModel().setValue("status", UpgradeStatus.getDescription(segment.getString("status")), row);
            // Live elapsed time is shown only while the overall upgrade is updating; otherwise the
            // stored consuming time is used.
            setConsumeTime(segment, row, isUpdating(stat));
            String processCode = segment.getString("processCode");
            String urlPage = PAGE_LOG_DETAIL;
            // Datacenter upgrade segments open the table page and get "&envId=" added; for
            // updateId 7, other segments get mcLogDetail.html?updateId=7&processCode=<code>.
            if (UpgradeUtil.isDatacenterUpgradeSegment(processCode)) {
                urlPage = PAGE_LOG_TABLE;
            }
            String url = String.format("%s?updateId=%s&processCode=%s", urlPage, updateId, processCode); // 缓存日志url
            if (UpgradeUtil.isDatacenterUpgradeSegment(processCode)) {
                url += String.format("&envId=%s", envId);
            }
            logUrls.add(url);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR);
        // 监听事件，状态取值并显示
        progressBar.addProgressListener(progress -> {
            Long envId = parseEnvId(this.getView().getFormShowParameter().getCustomParam("envId"));
            if (Objects.isNull(envId)) {
                return;
            }
            Long updateId = (Long) this.getView().getFormShowParameter().getCustomParam("updateId");
            JSONObject statusLog = UpdateService.getStatusLog(updateId);
            // If no status log is found, the tick is skipped and the bar keeps polling.
            if (Objects.isNull(statusLog)) {
                return;
            }
            int percent = statusLog.getInteger("process");
            updateSegView(envId, updateId, statusLog);
            progress.setProgress(percent);
            if (percent >= UpgradeUtil.UPGRADE_FULL_PROGRESS) {
                this.<ProgressBar>getControl(PROGRESS_BAR).stop();
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation on this form opens a log, so the cached URL list must exist before any
        // row can be opened.
        String cache = this.getPageCache().get("mc-logs-url");
        if (StringUtil.isEmpty(cache)) {
            this.getView().showMessage("页面缓存中无相关url信息");
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(cache, ArrayList.class);
        int[] selectRows = this.<EntryGrid>getControl(ENTRY_ENTITY).getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showMessage("请选择一行数据");
            return;
        }
        // Only the first selected row is used.
        int currentRow = selectRows[0];
        String execute = (String) this.getModel().getValue("execute", currentRow);
        String status = (String) this.getModel().getValue("status", currentRow);
        // The grid stores the status description, not the status key, so a skipped step is found
        // by comparing with SKIP's description.
        if (Objects.nonNull(status) && UpgradeStatus.SKIP.getDescription().equals(status)) {
            if (MCVersionUtils.isControlledStep(execute)) {
                this.getView().showMessage(String.format("当前%s版本已最新，无需升级", MCVersionUtils.getNameFromStep(execute)));
            } else {
                this.getView().showMessage("当前升级步骤已跳过，暂无日志");
            }
        } else {
            // Row index doubles as URL index; this depends on the rows never being reordered after
            // initSegView.
            this.getView().openUrl(urls.get(currentRow));
        }
    }

    //重启、自重启提示框绑定事件
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // The manual-restart dialog releases the restart marker of the env id carried in the
        // callback id, whatever button was pressed.
        if (callBackId.startsWith(CALLBACK_TIP_RESTART)) {
            long envId = Long.parseLong(callBackId.replace(CALLBACK_TIP_RESTART, StringUtils.getEmpty()));
            Markers.restartMarker(envId).forceRelease();
        } else if (CALLBACK_SELF_RESTART.equals(callBackId) && MessageBoxResult.Cancel.equals(e.getResult())) {
            FlowControl.setIsCompleteSelfRestart(true);
            FlowControl.setIsCompleteRestart(true);
        }
    }

    /**
     * Accepts an Integer, Long or String env id; any other type gives null, and a non-numeric
     * string throws NumberFormatException.
     */
    private Long parseEnvId(Object envId) {
        if (Objects.isNull(envId)) {
            return null;
        }
        if (envId instanceof Integer) {
            return ((Integer) envId).longValue();
        }
        if (envId instanceof Long) {
            return (Long) envId;
        }
        if (envId instanceof String) {
            return Long.valueOf((String) envId);
        }
        return null;
    }


    /**
     * 移除pageChache - 是否已显示过手动重启提示框标记
     *
     * @param stat
     * @param processCode
     * @param status
     */
    private void removeShowTipBoxCache(String stat, String processCode, String status) {
        // The flag is cleared only while the overall status is updating and a self-restart or
        // manual-restart segment has succeeded.
        if (isUpdating(stat) && (isFinishSelfRestart(processCode, status) || isFinishTipRestart(processCode, status))) {
            this.getPageCache().remove(HAS_SHOWED_TIP_BOX);
        }
    }

    /**
     * 自升级完成
     *
     * @param processCode
     * @param status
     * @return
     */
    private boolean isFinishSelfRestart(String processCode, String status) {
        return ProcessCode.SELF_RESTART.getProcessCode().equals(processCode) && UpgradeStatus.SUCCESS.getStatus().equals(status);
    }

    /**
     * 重启完成
     *
     * @param processCode
     * @param status
     * @return
     */
    private boolean isFinishTipRestart(String processCode, String status) {
        return ProcessCode.TIPS_RESTART.getProcessCode().equals(processCode) && UpgradeStatus.SUCCESS.getStatus().equals(status);
    }

    /**
     * 手动重启执行中
     *
     * @param processCode
     * @param status
     * @return
     */
    private boolean isExecutingTipRestart(String processCode, String status) {
        return ProcessCode.TIPS_RESTART.getProcessCode().equals(processCode) && UpgradeStatus.UPDATING.getStatus().equals(status);
    }

    /**
     * 自升级执行中
     *
     * @param processCode
     * @param status
     * @return
     */
    private boolean isExecutingSelfRestart(String processCode, String status) {
        return ProcessCode.SELF_RESTART.getProcessCode().equals(processCode) && UpgradeStatus.UPDATING.getStatus().equals(status);
    }

    private boolean isUpdating(String stat) {
        return UpgradeStatus.UPDATING.getStatus().equals(stat);
    }

    private boolean hasShowedTipBox() {
        return Boolean.parseBoolean(this.getPageCache().get(HAS_SHOWED_TIP_BOX));
    }

    private void updateSegView(long envId, long updateId, JSONObject statusLog) {
        // The flag is read once per tick, so a flag set inside this loop only takes effect from
        // the next tick.
        boolean hasShowedTipBox = hasShowedTipBox();
        JSONArray segments = (JSONArray) statusLog.get("info");

        for (Object o : segments) {
            JSONObject segment = (JSONObject) o;
            String stat = statusLog.getString("stat");
            String status = segment.getString("status");
            String processCode = segment.getString("processCode");
            String description = segment.getString("description");

            // 弹出重启提示框
            if (!hasShowedTipBox && isExecutingTipRestart(processCode, status) && isUpdating(stat)) {
                this.getPageCache().put(HAS_SHOWED_TIP_BOX, Boolean.TRUE.toString());
                Map<Integer, String> btnNameMaps = new HashMap<>();
                // The Cancel result's button is relabelled "确定", and confirmCallBack acts on that
                // result.
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "确定");
                this.getView().showConfirm(String.format("请手动重启苍穹服务[%s](mservice、web及mservice-qing)后点击'确定'。", EnvironmentService.getEnvName(envId)), "", MessageBoxOptions.OK, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CALLBACK_TIP_RESTART + envId, this), btnNameMaps);
            }
            // 弹出自重启提示框
            if (!hasShowedTipBox && isExecutingSelfRestart(processCode, status) && isUpdating(stat)) {
                // Self-restart is marked incomplete and the self-upgrade message is published
                // before the dialog appears; pressing its button sets both flow flags back to
                // true.
                FlowControl.setIsCompleteSelfRestart(false);
                sendSelfUpgradeInfoToMQ(updateId, statusLog);
                this.getPageCache().put(HAS_SHOWED_TIP_BOX, Boolean.TRUE.toString());
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "确定");
                this.getView().showConfirm("请手动重启管理中心后点击'确定'。", "", MessageBoxOptions.OK, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CALLBACK_SELF_RESTART, this), btnNameMaps);
            }
            // 为下个手动重启/自重启过程做准备
            removeShowTipBoxCache(stat, processCode, status);

            // The row whose execute text equals the segment description is updated (first match
            // only); a segment with no matching row changes nothing.
            int count = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            for (int i = 0; i < count; i++) {
                if (description.equals(this.getModel().getValue("execute", i))) {
                    this.getModel().setValue("status", UpgradeStatus.getDescription(status), i);
                    setConsumeTime(segment, i, isUpdating(stat));
                    break;
                }
            }
        }
    }


    /**
     * 发送自升级信息至mq
     *
     * @param updateId
     * @param statusLog
     */
    private void sendSelfUpgradeInfoToMQ(long updateId, JSONObject statusLog) {
        // Publishes a fixed self-upgrade payload for the management centre's own environment, with
        // the current status log; a failed publish is only logged, and the publisher is closed in
        // every case.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("mc", "upgrade_service");
        try {
            Map<String, Object> upgradeInfo = new HashMap<String, Object>();
            upgradeInfo.put("envId", Constants.MC_SELF_ENV_ID);
            upgradeInfo.put("appIds", null);
            upgradeInfo.put("isRestartEnv", Boolean.FALSE);
            upgradeInfo.put("path", "mc-self-upgrade");
            upgradeInfo.put("datacenterIds", null);
            upgradeInfo.put("updateId", updateId);
            upgradeInfo.put("statusLogs", statusLog);

            pub.publish(upgradeInfo);
            LOGGER.info("publish success");
        } catch (Exception exception) {
            LOGGER.error("发送失败：", exception);
        } finally {
            pub.close();
        }
    }

    private boolean isSegmentExecuting(JSONObject segment) {
        return UpgradeStatus.UPDATING.getStatus().equals(segment.getString("status"));
    }

    /**
     * While live, the time is now minus processStartTime (epoch millis): a start 1500 ms ago gives
     * 1500; otherwise it comes from "consumingTime", defaulting to "0". Any parse error is ignored
     * and leaves the cell unchanged.
     */
    private void setConsumeTime(JSONObject segment, int row, boolean isUpdating) {
        String defaultConsumeTime = "0";
        try {
            String processStartTime = Optional.ofNullable(segment.getString("processStartTime")).orElseGet(StringUtils::getEmpty);
            long consumingTime;
            if (StringUtils.isNotEmpty(processStartTime) && isUpdating && isSegmentExecuting(segment)) {
                consumingTime = new Date().getTime() - Long.parseLong(processStartTime);
            } else {
                consumingTime = Long.parseLong(Optional.ofNullable(segment.getString("consumingTime")).orElse(defaultConsumeTime));
            }
            this.getModel().setValue("segconsumtime", CommonUtils.formatTime(consumingTime), row);
        } catch (Exception ignored) {
        }
    }

}
