/*
 * Runs, on whatever thread executes it, the follow-up work for stopping a gray rollout that covers
 * all applications of one app group. The constructor rejects an empty parameter list and takes the
 * app group and data center ids from the first parameter only. It also gathers every update id so
 * progress is logged against all tasks at once. run() calls the remote stop first, then clears
 * history, task state, gray records, strategy, routing record and the graying-group list in a
 * fixed order. Any exception marks every task CANCEL_FAIL.
 */
package kd.bos.mc.upgrade.gray;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.StopGrayOperation;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.slf4j.Logger;

/**
 * 功能描述: 全应用结束灰度操作后续操作任务
 */
public class AllAppCancelGrayWorker implements Runnable {
    private static final Logger logger = LoggerBuilder.gotLogger(AllAppCancelGrayWorker.class);

    /** 环境上下文 */
    private long envId;
    private List<GrayOperationParam> grayOperationParams;
    private String appGroup;
    private List<Long> updateIds;
    private List<String> dcIds;
    private GrayAppUtils grayAppUtils;
    private GrayStrategyProcessor grayStrategyProcessor;
    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;
    private GrayingAppGroupProcessor grayingAppGroupProcessor;

    public AllAppCancelGrayWorker(long envId, List<GrayOperationParam> grayOperationParams) {
        this.envId = envId;
        this.grayOperationParams = grayOperationParams;
        initialize();
    }

    private void initialize() {
        // The empty check must come before get(0) below; an empty list would otherwise fail with
        // an index error instead of this message.
        if (grayOperationParams == null || grayOperationParams.isEmpty()) {
            throw new GrayUpgradeException("releaseGrayParams can not be null!");
        }
        // Only the first parameter's app group and data center ids drive the stop call and
        // strategy removal; the other parameters add only their update ids.
        GrayOperationParam operationParam = grayOperationParams.get(0);
        this.appGroup = operationParam.getAppGroup();
        this.dcIds = operationParam.getDcIds();
        this.updateIds = grayOperationParams.stream().map(GrayOperationParam::getUpdateId).collect(Collectors.toList());
        this.grayAppUtils = new GrayAppUtils(envId);
        this.grayStrategyProcessor = new GrayStrategyProcessor(envId);
        this.appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
        this.grayingAppGroupProcessor = new GrayingAppGroupProcessor(new DefaultZookeeperSender(envId));
    }

    @Override
    public void run() {
        try {
            //执行全应用终止灰度操作，全应用只有一个appGroup
            grayAppUtils.writeLogBatch(updateIds, "开始执行全应用终止灰度操作，appGroup=" + appGroup);
            // A failed stop result is only logged, not thrown, so the local cleanup below still
            // runs and the tasks end TERMINATED even if some data centers did not confirm the
            // stop.
            StopGrayOperation stopGray = GrayOperationFactory.stopGray(envId, appGroup, dcIds);
            GrayInvokeResult result = stopGray.stopGray();
            if (!result.isSuccess()) {
                logger.error("stopGray failure, responses: {} ", result.getResponses());
            }
            // History is saved before the gray records are deleted on the next lines, while they
            // still exist.
            grayAppUtils.saveGrayHistoryBatch(grayOperationParams, GrayAppUtils.FinalState.TERMINATION);
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.TERMINATED);
            grayAppUtils.deleteGrayRecordBatch(grayOperationParams);
            // The strategy is removed before deployGrayStrategy runs, so the deploy call comes
            // after this group's strategy is gone.
            grayStrategyProcessor.removeAllAppStrategy(dcIds, appGroup);
            grayStrategyProcessor.deployGrayStrategy();
            appGroupGeneratorRecordService.removeRecord(appGroup);
            //移除灰度中appGroup
            grayingAppGroupProcessor.deployGrayingAppGroup();
            //添加日志
            Tools.addLog("mc_grayversion", "全应用终止灰度", String.format("全应用终止灰度成功，appGroup=%s", appGroup));
            grayAppUtils.writeLogBatch(updateIds, "执行全应用终止灰度操作成功");
        } catch (Exception e) {
            // The reason text comes from getMessage(), which may be null for some exceptions.
            grayAppUtils.writeLogBatch(updateIds, "全应用终止灰度失败，失败原因：" + e.getMessage());
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.CANCEL_FAIL);
            logger.error("cancelGrayBatch error", e);
        }
    }
}
