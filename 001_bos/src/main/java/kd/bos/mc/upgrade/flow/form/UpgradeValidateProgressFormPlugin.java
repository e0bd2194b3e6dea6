/*
 * Runs an upgrade validation task behind a progress form. On new data it copies the task id,
 * revalidate flag and job count from the show parameters into the model. It then starts the
 * progress bar and, under a distributed lock, submits the task's validation jobs to a thread pool,
 * grouped by category. Each progress tick reads those model values back, queries completed jobs
 * for either the whole task or only the revalidate job ids, and refreshes the detail control and
 * labels. Once progress reaches 100 it finishes the task. Closing is cancelled while the
 * dispatcher reports the task incomplete. If dispatching fails, the task is set to ERROR, "error"
 * goes back to the parent and the form closes.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.validate.service.ValidateActuator;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;

public class UpgradeValidateProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateProgressFormPlugin.class);

    /**
     * Any reported progress at or above this value ends the run through finishTask.
     */
    private static final int FINISH_PROGRESS = 100;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();

        // 校验任务id
        long taskId = (Long) parameter.getCustomParam("taskId");
        this.getModel().setValue("taskid", taskId);

        // 是否是重新校验
        boolean isRevalidate = (Boolean) parameter.getCustomParam("isRevalidate");
        this.getModel().setValue("is_revalidate", isRevalidate);

        // 校验任务总数
        int count = (Integer) parameter.getCustomParam("jobCount");
        this.getModel().setValue("count", count);

        // 初始化进度显示
        Label lblDesc = (Label) this.getControl("lbl_desc");
        // With a count of 5 this shows "0/5执行中" until the first tick reports completed jobs.
        lblDesc.setText(String.format("0/%d执行中", count));
        ProgressBar progressBar = (ProgressBar) this.getControl("progress_bar");
        // Starting the bar makes it fire onProgress, which reaches this plugin through
        // registerListener.
        progressBar.start();

        try {
            // Building the context parses JSON custom params, so bad input is handled by the catch
            // below as a task error.
            ValidateContext context = this.getContext();
            // 开始校验
            this.validate(taskId, isRevalidate, context);
        } catch (Exception ex) {
            // 出现异常，返回错误
            LOG.error("校验异常", ex);
            progressBar.stop();
            ValidateDispatcher.updateValidateState(taskId, ValidateStatus.ERROR.getCode());
            this.getView().returnDataToParent("error");
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ProgressBar progressBar = (ProgressBar) this.getControl("progress_bar");
        // Without this registration the bar's ticks would never reach onProgress, and the task
        // would never be finished.
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        int count = (Integer) this.getModel().getValue("count");
        long taskId = (Long) this.getModel().getValue("taskid");
        boolean isRevalidate = (Boolean) this.getModel().getValue("is_revalidate");
        // On revalidation, progress is measured over the re-run job ids only, not over every job
        // in the task.
        if (isRevalidate) {
            List<Long> revalidateJobIds = this.getRevalidateJobIds();
            this.updateProgress(e, count, taskId, revalidateJobIds);
        } else {
            this.updateProgress(e, count, taskId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 运行过程中无法关闭、只能等待任务完成
        long taskId = (Long) this.getModel().getValue("taskid");
        // This runs on every close attempt, so the form stays open until the dispatcher reports
        // the task as complete.
        boolean isComplete = ValidateDispatcher.checkTaskStatus(taskId);
        if (!isComplete) {
            this.getView().showTipNotification("校验还未完成，暂时无法关闭界面。");
            e.setCancel(true);
        }
    }

    private void validate(long taskId, boolean isRevalidate, ValidateContext context) {
        // 全局锁，防止重复执行
        try (DLock lock = DLock.create("UpgradeValidate_" + taskId)) {
            if (lock.tryLock()) {
                Map<String, List<ValidateJob>> validateJobs;
                if (isRevalidate) {
                    // 查询需要重新校验的规则校验任务并按照类型分类
                    List<Long> revalidateJobIds = this.getRevalidateJobIds();
                    validateJobs = ValidateDispatcher.queryValidateJobs(revalidateJobIds);
                } else {
                    // 查询任务下的规则校验任务并按照类型分类
                    validateJobs = ValidateDispatcher.queryValidateJobs(taskId);
                }
                // An empty map submits nothing; progress then depends only on what the dispatcher
                // reports for the task.
                if (!validateJobs.isEmpty()) {
                    for (Map.Entry<String, List<ValidateJob>> entry : validateJobs.entrySet()) {
                        String category = entry.getKey();
                        List<ValidateJob> jobs = entry.getValue();
                        ValidateActuator actuator = new ValidateActuator(context, category, jobs);
                        // One actuator runs per category, keyed by category and task id; for
                        // example, category "X" and task 42 give "X_42".
                        ThreadPools.executeOnceIncludeRequestContext(category + "_" + taskId, actuator);
                    }
                }
            }
        }
    }

    private void updateProgress(ProgressEvent e, int count, long taskId) {
        Map<String, String> info = ValidateDispatcher.queryCompleteValidateJobs(taskId);
        this.updateProgress(info, count);
        int progress = ValidateDispatcher.getTaskProgress(taskId);
        // For example, 100 finishes the task, while 73 only moves the bar and the percentage
        // label.
        if (progress >= FINISH_PROGRESS) {
            // 任务完成
            this.finishTask(e, taskId, count);
        } else {
            // 更新进度
            this.updateProgress(e, progress);
        }
    }

    /**
     * This matches the task-wide overload, but queries by job ids. The task id is still used to
     * mark the whole task finished.
     */
    private void updateProgress(ProgressEvent e, int count, long taskId, List<Long> jobIds) {
        Map<String, String> info = ValidateDispatcher.queryCompleteValidateJobs(jobIds);
        this.updateProgress(info, count);
        int progress = ValidateDispatcher.getTaskProgress(jobIds);
        if (progress >= FINISH_PROGRESS) {
            // 任务完成
            this.finishTask(e, taskId, count);
        } else {
            // 更新进度
            this.updateProgress(e, progress);
        }
    }

    private void updateProgress(Map<String, String> info, int count) {
        // 校验详情
        CustomControl control = (CustomControl) this.getControl("custom_detail");
        Map<String, Object> data = new HashMap<>(1);
        // The result text from the dispatcher and the current server time are pushed to the detail
        // control on every tick.
        data.put("result", info.get("result"));
        data.put("time", TimeServiceHelper.now());
        control.setData(data);

        // 已完成规则校验数
        int completeCount = Integer.parseInt(info.get("count"));
        Label lblDesc = (Label) this.getControl("lbl_desc");
        // The label changes only while jobs remain, e.g. 3 of 5 shows "3/5执行中". Once all are done
        // it keeps its last text until finishTask writes the completed text.
        if (completeCount < count) {
            lblDesc.setText(String.format("%d/%d执行中", completeCount, count));
        }
    }

    private void updateProgress(ProgressEvent e, int progress) {
        // 设置进度
        e.setProgress(progress);
        // 设置进度百分比
        Label lblProgress = (Label) this.getControl("lbl_progress");
        lblProgress.setText(progress + "%");
    }

    private void finishTask(ProgressEvent e, long taskId, int count) {
        // 完成进度
        this.updateProgress(e, FINISH_PROGRESS);
        Label lblDesc = (Label) this.getControl("lbl_desc");
        lblDesc.setText(String.format("%d/%d执行完成", count, count));
        // The task is marked finished before the bar stops, so no later tick runs after
        // completion.
        ValidateDispatcher.finishValidateTask(taskId);
        ProgressBar progressBar = (ProgressBar) this.getControl("progress_bar");
        progressBar.stop();
    }

    private ValidateContext getContext() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long clusterId = (Long) parameter.getCustomParam("envId");
        String option = (String) parameter.getCustomParam("upgradeOption");
        // upgradeOption is a JSON object string; envId must be present, or unboxing throws.
        Map<String, Object> upgradeOptions = JSON.parseObject(option);
        String dcIds = (String) parameter.getCustomParam("dcIds");
        String pathStr = (String) parameter.getCustomParam("path");
        List<String> paths = JSON.parseArray(pathStr, String.class);
        String productStr = (String) parameter.getCustomParam("product");
        List<String> products = JSON.parseArray(productStr, String.class);
        String patchTypeStr = (String) parameter.getCustomParam("patchType");
        // patchType arrives as JSON and is bound to PatchType; path and product are JSON string
        // arrays.
        PatchType patchType = JSON.parseObject(patchTypeStr, PatchType.class);

        ValidateContext context = new ValidateContext(clusterId, upgradeOptions);
        context.initDataCenter(dcIds);
        context.initPatchInfo(patchType, paths, products);
        return context;
    }

    private List<Long> getRevalidateJobIds() {
        // This is an unchecked cast; the revalidateJob param is expected to hold a list of Long
        // job ids.
        return (List<Long>) this.getView().getFormShowParameter().getCustomParam("revalidateJob");
    }

}
