/*
 * Runs the follow-up work for completing a gray rollout that covers all applications of one app
 * group. Unlike the cancel path, a failed remote release throws. The catch then marks every task
 * RELEASE_FAIL and skips all later steps, so no history, strategy or version change is made. On
 * success the steps run in this order: save history, remove and deploy strategy, update pre-main
 * and main app-group mappings, cover versions, finish gray state, mark tasks TERMINATED, drop the
 * routing record, and redeploy the graying-group list. One DefaultZookeeperSender is shared by all
 * four zookeeper-backed processors.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.ReleaseGrayOperation;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.slf4j.Logger;

/**
 * 功能描述: 全应用完成灰度操作后续操作任务
 */
public class AllAppReleaseGrayWorker implements Runnable {
    private static final Logger logger = LoggerBuilder.gotLogger(AllAppReleaseGrayWorker.class);

    /** 环境上下文 */
    private long envId;
    /** 全应用完成灰度操作参数 */
    private List<GrayOperationParam> grayOperationParams;
    /** 灰度升级任务ID */
    private List<Long> updateIds;
    /** appId */
    private List<String> appIds;
    /** dcIds */
    private List<String> dcIds;
    /** appGroup */
    private String appGroup;
    private GrayAppUtils grayAppUtils;
    private ReleaseGrayOperation releaseGray;

    private GrayStrategyProcessor grayStrategyProcessor;
    private PreMainAppGroupProcessor preMainAppGroupProcessor;
    private MainAppGroupUtil mainAppGroupUtil;
    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;
    private GrayingAppGroupProcessor grayingAppGroupProcessor;

    public AllAppReleaseGrayWorker(long envId, List<GrayOperationParam> grayOperationParams) {
        this.envId = envId;
        // Checked before anything is assigned, so a worker never exists with an empty parameter
        // list; initialize() relies on get(0).
        if (grayOperationParams == null || grayOperationParams.isEmpty()) {
            throw new KDException("releaseGrayParams can not be null!");
        }
        this.grayOperationParams = grayOperationParams;
        initialize();
    }

    private void initialize() {
        GrayOperationParam grayOperationParam = grayOperationParams.get(0);
        // The release operation, app group and data center ids all come from the first parameter;
        // the others contribute only update ids and app ids.
        this.releaseGray = GrayOperationFactory.releaseGray(envId, grayOperationParam.getAppGroup(), grayOperationParam.getDcIds());
        this.appGroup = grayOperationParam.getAppGroup();
        this.dcIds = grayOperationParam.getDcIds();
        // Both lists are filled in parameter order, so index i of updateIds and appIds belongs to
        // the same parameter.
        this.updateIds = new ArrayList<>(grayOperationParams.size());
        this.appIds = new ArrayList<>(grayOperationParams.size());
        for (GrayOperationParam grayParam : grayOperationParams) {
            updateIds.add(grayParam.getUpdateId());
            appIds.add(grayParam.getAppIds());
        }
        this.grayAppUtils = new GrayAppUtils(envId);
        this.appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
        // A single sender instance is passed to every processor below instead of each creating its
        // own.
        DefaultZookeeperSender zookeeperSender = new DefaultZookeeperSender(envId);
        this.grayStrategyProcessor = new GrayStrategyProcessor(zookeeperSender);
        this.preMainAppGroupProcessor = new PreMainAppGroupProcessor(zookeeperSender);
        this.mainAppGroupUtil = new MainAppGroupUtil(zookeeperSender);
        this.grayingAppGroupProcessor = new GrayingAppGroupProcessor(zookeeperSender);
    }

    @Override
    public void run() {
        // This log call sits outside the try, so an exception here escapes run() without marking
        // tasks failed.
        grayAppUtils.writeLogBatch(updateIds, String.format("开始执行全应用完成灰度, 执行参数：%s", this.toString()));
        try {
            GrayInvokeResult result = releaseGray.releaseGray();
            // Throwing turns a remote failure into the catch path below, keeping every later step
            // from running on a release that did not succeed.
            if (!result.isSuccess()) {
                throw new RuntimeException(result.getErrorMessage());
            }
            //保存灰度升级历史
            grayAppUtils.saveGrayHistoryBatch(grayOperationParams, GrayAppUtils.FinalState.SUCCESS);
            //移除灰度策略
            grayStrategyProcessor.removeAllAppStrategy(dcIds, appGroup);
            grayStrategyProcessor.deployGrayStrategy();
            //移除非所用应用入口类
            preMainAppGroupProcessor.remove(appIds);
            // The pre-main entries for these app ids are removed before the main-group mapping is
            // saved and deployed.
            preMainAppGroupProcessor.deployPreMainAppGroup();
            //保存入口类与appGroup的关系
            mainAppGroupUtil.saveMainAppGroupBatch(appIds, appGroup);
            mainAppGroupUtil.deployMainAppGroup();
            //入口类补丁包覆盖更新
            grayAppUtils.coverVersionBatch(grayOperationParams);
            //更新并分发版本标识
            grayAppUtils.finishGrayStateBatch(grayOperationParams);
            //更新批量任务状态
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.TERMINATED);
            //移除灰度路由关系并分发
            appGroupGeneratorRecordService.removeRecord(appGroup);
            //移除灰度中appGroup
            grayingAppGroupProcessor.deployGrayingAppGroup();
        } catch (Exception e) {
            // Any step failing leaves earlier steps in place; only task state and log are updated
            // here.
            logger.error("AllAppReleaseGray#run error", e);
            GrayOperationTaskHelper.updateBatch(grayOperationParams, GrayAppUtils.GrayState.RELEASE_FAIL);
            grayAppUtils.writeLogBatch(updateIds, String.format("全应用完成灰度失败, %s", e.getMessage()));
        }
    }

    @Override
    public String toString() {
        return "AllAppReleaseGray params{" +
                "envId=" + envId +
                ", releaseGrayParams=" + releaseGrayParamsToString() +
                '}';
    }

    /**
     * Parameter strings are joined with no separator between them.
     */
    private String releaseGrayParamsToString() {
        StringBuilder sb = new StringBuilder();
        for (GrayOperationParam grayOperationParam : grayOperationParams) {
            sb.append(grayOperationParam.toString());
        }
        return sb.toString();
    }
}
