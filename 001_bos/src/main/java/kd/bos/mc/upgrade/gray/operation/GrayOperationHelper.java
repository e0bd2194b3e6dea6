/*
 * Starts a gray release or cancel for one environment, product and app group, and returns at once
 * with a task id while a worker carries out the operation in the background. Each entry point
 * first refuses to run while GrayAppUtils reports a release in progress. It then takes the batch
 * path when the app group is an all-app gray group, and the single path otherwise. Both paths
 * write the new gray state, record an operation task, call the caller's hook, and only then submit
 * the worker.
 */
package kd.bos.mc.upgrade.gray.operation;

import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.gray.AllAppCancelGrayWorker;
import kd.bos.mc.upgrade.gray.AllAppReleaseGrayWorker;
import kd.bos.mc.upgrade.gray.CancelGrayWorker;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayOperationParam;
import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.GrayOperationTaskHelper;
import kd.bos.mc.upgrade.gray.GrayUpgradeException;
import kd.bos.mc.upgrade.gray.ReleaseGrayWorker;
import kd.bos.mc.utils.ExecutorFactory;

public class GrayOperationHelper {
    private long envId;
    private String appGroup;
    private String product;

    public GrayOperationHelper(long envId, String product, String appGroup) {
        this.envId = envId;
        this.product = product;
        this.appGroup = appGroup;
    }

    public boolean isGrayReleasing() {
        return GrayAppUtils.isReleasing(envId, this.product);
    }

    public boolean existsAllAppGrayAppGroup() {
        return GrayAppUtils.existsAllAppGrayAppGroup(envId, appGroup);
    }


    /**
     * Throws GrayUpgradeException, without starting a second operation, when a release is already
     * under way for this product.
     */
    public GrayOperationResult releaseGray(OnUpdateStatusHook onUpdateStatusHook) throws Exception {
        if (isGrayReleasing()) {
            throw new GrayUpgradeException("正在完成灰度中，请等待完成结果.");
        }
        return existsAllAppGrayAppGroup() ?
                releaseGrayBatch(onUpdateStatusHook) :
                releaseGraySingle(onUpdateStatusHook);

    }

    /**
     * Uses the same releasing check as releaseGray, so a cancel is also refused while a release is
     * running.
     */
    public GrayOperationResult cancelGray(OnUpdateStatusHook hook) throws Exception {
        if (GrayAppUtils.isReleasing(envId, this.product)) {
            //完成或取消过程中
            throw new GrayUpgradeException("正在完成灰度中，请等待完成结果.");
        }
        return existsAllAppGrayAppGroup() ?
                cancelGrayBatch(hook) :
                cancelGraySingle(hook);
    }

    /**
     * The hook must not be null. It runs after the state is written and the task recorded, and an
     * exception from it propagates before any worker is submitted.
     */
    private void onUpdateState(OnUpdateStatusHook onUpdateStatusHook) {
        onUpdateStatusHook.hook();
    }


    private GrayOperationResult cancelGrayBatch(OnUpdateStatusHook hook) {
        GrayOperationResult result = new GrayOperationResult(OperationType.ALL_APP_GRAY_CANCEL);
        //多应用、业务包同时取消灰度中
        List<GrayOperationParam> operationParams = getGrayOperationParams();

        // Every parameter in the group is set to CANCELLING, and the result carries the single
        // task id recorded for the whole batch.
        result.setTaskId(String.valueOf(updateStateBatch(operationParams, GrayAppUtils.GrayState.CANCELLING, hook)));

        AllAppCancelGrayWorker worker = new AllAppCancelGrayWorker(envId, operationParams);

        // Submitted after the state change, so the result reaches the caller while the worker is
        // still running.
        ExecutorFactory.executeGrayOperation("appAppCancelGray-" + appGroup, worker);
        result.setMessage(String.format("全应用取消灰度中，版本标识：%s", appGroup));
        return result;


    }

    private GrayOperationResult cancelGraySingle(OnUpdateStatusHook hook) {
        GrayOperationResult operationResult = new GrayOperationResult(OperationType.CANCEL);

        //更新取消灰度状态,记录任务
        GrayOperationParam operationParam = GrayAppUtils.getReleaseGrayParam(envId, appGroup);

        operationResult.setTaskId(String.valueOf(updateState(operationParam, GrayAppUtils.GrayState.CANCELLING, hook)));


        //cancel gray
        CancelGrayWorker worker = new CancelGrayWorker(envId, operationParam);
        ExecutorFactory.executeGrayOperation("cancelGray-" + appGroup + operationParam.getUpdateId(), worker);

        operationResult.setMessage(String.format("product%s取消灰度中，版本标识：%s", product, appGroup));

        return operationResult;
    }

    private GrayOperationResult releaseGrayBatch(OnUpdateStatusHook hook) {
        GrayOperationResult result = new GrayOperationResult(OperationType.ALL_APP_GRAY_RELEASE);
        //多应用、业务包同时完成灰度中
        List<GrayOperationParam> operationParams = getGrayOperationParams();

        // Sets every parameter in the group to RELEASING before the all-app worker is submitted.
        result.setTaskId(String.valueOf(updateStateBatch(operationParams, GrayAppUtils.GrayState.RELEASING, hook)));
        ExecutorFactory.executeGrayOperation("appAppReleaseGray-" + appGroup, new AllAppReleaseGrayWorker(envId, operationParams));
        result.setMessage(String.format("全应用完成灰度中，版本标识：%s", appGroup));
        return result;

    }

    private GrayOperationResult releaseGraySingle(OnUpdateStatusHook hook) {
        GrayOperationResult result = new GrayOperationResult(OperationType.RELEASE);

        GrayOperationParam grayOperationParam = GrayAppUtils.getReleaseGrayParam(envId, appGroup);
        // Records one task for this parameter and sets the product's state to RELEASING before the
        // worker starts.
        result.setTaskId(String.valueOf(updateState(grayOperationParam, GrayAppUtils.GrayState.RELEASING, hook)));


        ExecutorFactory.executeGrayOperation("releaseGray-" + grayOperationParam.getUpdateId() + "-" + appGroup, new ReleaseGrayWorker(envId, grayOperationParam));
        result.setMessage(String.format("product:%s完成灰度中，版本标识：%s", product, appGroup));

        return result;


    }

    private List<GrayOperationParam> getGrayOperationParams() {
        List<GrayOperationParam> operationParams = GrayAppUtils.getSameAppGroupGrayingParams(envId, appGroup);

        // Throws KDException when the app group has no graying parameters, before any state is
        // written.
        if (operationParams == null || operationParams.isEmpty()) {
            throw new KDException("releaseGrayParams can not be null!");
        }
        return operationParams;
    }

    private long updateStateBatch(List<GrayOperationParam> grayOperationParams, GrayAppUtils.GrayState state, OnUpdateStatusHook hook) {
        // The state is written first, then the task record, then the hook runs. The record's id is
        // what callers receive as the task id.
        GrayAppUtils.updateGrayStateBatch(envId, grayOperationParams, state);
        long taskId = GrayOperationTaskHelper.recordBatch(grayOperationParams, state);
        onUpdateState(hook);
        return taskId;
    }

    private long updateState(GrayOperationParam operationParam, GrayAppUtils.GrayState state, OnUpdateStatusHook hook) {
        // The single path updates state by environment and product, and uses the operation
        // parameter only for the task record.
        GrayAppUtils.updateGrayState(envId, this.product, state);
        long taskId = GrayOperationTaskHelper.record(operationParam, state);
        onUpdateState(hook);
        return taskId;
    }

    /**
     * Callback that runs right after a gray state change and its task record have been stored.
     */
    @FunctionalInterface
    public interface OnUpdateStatusHook {
        void hook();
    }
}
