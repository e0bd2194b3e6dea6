/*
 * Runs the follow-up work for stopping the gray rollout of a single upgrade task. It calls the
 * remote stop for the task's app group and data centers. It then saves history and deletes the
 * gray record by product number, marks the task TERMINATED, removes and deploys its strategy, and
 * drops its routing record. It finally redeploys the graying-group list. Any exception marks the
 * task CANCEL_FAIL and writes both a task log and an operation log.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.StopGrayOperation;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.slf4j.Logger;

/**
 * 功能描述: 执行终止灰度调用后续的处理任务
 */
public class CancelGrayWorker implements Runnable{
    private static final Logger logger = LoggerBuilder.gotLogger(CancelGrayWorker.class);

    /** 环境上下文 */
    private long envId;

    /** 操作参数 */
    private GrayOperationParam param;

    private GrayAppUtils grayAppUtils;

    private GrayStrategyProcessor grayStrategyProcessor;
    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;
    private GrayingAppGroupProcessor grayingAppGroupProcessor;

    public CancelGrayWorker(long envId, GrayOperationParam param) {
        this.envId = envId;
        this.param = param;
        initialize();
    }

    private void initialize() {
        this.grayAppUtils = new GrayAppUtils(envId);
        this.appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
        // One sender instance is shared by the strategy and graying-group processors.
        DefaultZookeeperSender zookeeperSender = new DefaultZookeeperSender(envId);
        this.grayStrategyProcessor = new GrayStrategyProcessor(zookeeperSender);
        this.grayingAppGroupProcessor = new GrayingAppGroupProcessor(zookeeperSender);
    }

    @Override
    public void run() {
        // Logged outside the try, so a failure here escapes run() without changing task state.
        grayAppUtils.writeGrayLog(param.getUpdateId(), "开始执行终止灰度操作");
        try {
            //执行终止灰度操作
            StopGrayOperation stopGray = GrayOperationFactory.stopGray(envId, param.getAppGroup(), param.getDcIds());
            GrayInvokeResult result = stopGray.stopGray();
            // A failed stop is only logged; local cleanup continues and the task still ends
            // TERMINATED.
            if(!result.isSuccess()){
                logger.error("stopGray is not success, responses: {} ", result.getResponses());
            }
            //保存灰度历史
            grayAppUtils.saveGrayHistory(param.getProdNum(), GrayAppUtils.FinalState.TERMINATION);
            //删除灰度记录
            grayAppUtils.deleteGrayRecord(param.getProdNum());
            //更新任务状态
            GrayOperationTaskHelper.update(param, GrayAppUtils.GrayState.TERMINATED);
            //移除灰度策略
            grayStrategyProcessor.removeStrategy(param);
            grayStrategyProcessor.deployGrayStrategy();
            //移除灰度路由关系
            appGroupGeneratorRecordService.removeRecord(param.getAppGroup(), param.getAppIds(), param.getProdNum());
            //移除灰度中appGroup
            grayingAppGroupProcessor.deployGrayingAppGroup();
            //添加日志
            Tools.addLog("mc_grayversion", "终止灰度",
                    String.format("终止灰度成功，appId=%s,appGroup=%s", param.getAppIds(), param.getAppGroup()));
            grayAppUtils.writeGrayLog(param.getUpdateId(), "执行终止灰度操作成功");
        } catch (Exception e) {
            logger.error("doCancelGray error ", e);
            //更新任务状态
            GrayOperationTaskHelper.update(param, GrayAppUtils.GrayState.CANCEL_FAIL);
            grayAppUtils.writeGrayLog(param.getUpdateId(), "执行终止灰度操作失败:" + e.getMessage());
            Tools.addLog("mc_grayversion", "终止灰度",
                    String.format("终止灰度失败，appId=%s,appGroup=%s；异常信息:%s", param.getAppIds(), param.getAppGroup(), e.getMessage()));
        }
    }
}
