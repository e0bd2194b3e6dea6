/*
 * Runs the checks for one validation task inside a modal progress page. On creation it loads the
 * task's jobs grouped by category and submits one ValidateActuator per category to a thread pool.
 * The progress bar then polls the task's overall progress and closes the page once it reaches 100.
 * Closing is refused until the task is complete, unless an error flag was set in the page cache,
 * in which case the page returns "validate error" to its parent and closes.
 */
package kd.bos.mc.upgrade.validate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.validate.service.ValidateActuator;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class UpgradeValidateProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateProgressFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progress_bar");
        // The listener makes the bar call onProgress repeatedly once start() has run, which is how
        // completion is detected.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            long taskId = getTaskId();
            // Any exception here or while submitting jobs leads to the same error close as finding
            // no jobs.
            Map<String, List<ValidateJob>> validateJobs = ValidateDispatcher.queryValidateJobs(taskId);
            if (validateJobs.isEmpty()) {
                LOG.error("升级校验线程异常，原因：未查到升级校验项。");
                // The flag must be in the page cache before errorClose, because errorClose calls
                // close(). Without the flag, beforeClosed would see an incomplete task and cancel
                // the close.
                this.getPageCache().put("isError", "true");
                errorClose();
                return;
            }
            start();
            validate(taskId, validateJobs);
        } catch (Exception ex) {
            LOG.error("升级校验线程异常，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            this.getPageCache().put("isError", "true");
            errorClose();
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        long taskId = getTaskId();
        int progress = ValidateDispatcher.getTaskProgress(taskId);
        if (progress >= 100) {
            // At 100 or more the task is marked finished before closing, so the check in
            // beforeClosed passes and the close goes through.
            ValidateDispatcher.finishValidateTask(taskId);
            finish();
        } else {
            e.setProgress(progress);
            updateProgressDesc("升级中");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        long taskId = getTaskId();
        boolean isComplete = ValidateDispatcher.checkTaskStatus(taskId);
        if (!"true".equals(this.getPageCache().get("isError")) && !isComplete) {
            this.getView().showTipNotification("校验还未完成，暂时无法关闭界面。");
            e.setCancel(true);
        }
    }

    /**
     * Rebuilds the check context from the same custom parameters the calling page passed on:
     * cluster, steps, data centres and patch details.
     */
    private ValidateContext getValidateContext() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long clusterId = (long) parameter.getCustomParam("clusterId");
        String path = (String) parameter.getCustomParam("path");
        String products = (String) parameter.getCustomParam("product");
        String strDcId = (String) parameter.getCustomParam("strDcId");
        Map<String, Object> executeSteps = (Map<String, Object>) parameter.getCustomParam("executeSteps");
        List<Long> dcIds = (List<Long>) parameter.getCustomParam("dcIds");
        PatchType patchType = SerializationUtils.fromJsonString((String) parameter.getCustomParam("patchType"), PatchType.class);
        //初始化 校验上下文参数
        ValidateContext context = new ValidateContext(clusterId, executeSteps);
        context.initDataCenter(dcIds, strDcId);
        context.initPatchInfo(patchType, path, products);
        return context;
    }

    private void start() {
        ProgressBar progress = this.getControl("progress_bar");
        progress.start();
        // The bar starts at 1 rather than 0, so it shows movement before the first poll.
        progress.setPercent(1);
        updateProgressDesc("开始升级");
    }

    private void finish() {
        ProgressBar progress = this.getControl("progress_bar");
        progress.setPercent(100);
        updateProgressDesc("升级完毕");
        this.getView().close();
    }

    private void updateProgressDesc(String text) {
        Label label = this.getControl("lbl_desc");
        label.setText(text);
    }

    private void validate(long taskId, Map<String, List<ValidateJob>> validateJobs) {
        ValidateContext context = getValidateContext();
        for (Map.Entry<String, List<ValidateJob>> entry : validateJobs.entrySet()) {
            String category = entry.getKey();
            List<ValidateJob> jobs = entry.getValue();
            ValidateActuator actuator = new ValidateActuator(context, category, jobs);
            // Each category runs as its own job, keyed by the category plus "_" plus the task id,
            // so that key differs between categories and between tasks.
            ThreadPools.executeOnceIncludeRequestContext(category + "_" + taskId, actuator);
        }
    }

    private void errorClose() {
        this.getView().returnDataToParent("validate error");
        finish();
    }

    private long getTaskId() {
        return (long)this.getView().getFormShowParameter().getCustomParam("taskId");
    }
}
