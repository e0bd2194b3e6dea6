/*
 * Runs the finish step of a gray upgrade for one environment and product. It releases the gray
 * operation, moves the released apps into the multi-version or single-version main group records,
 * adjusts gray strategies, removes generator records, marks the gray state finished and
 * republishes the graying data. Any exception stops the remaining steps, is logged, and sets
 * RELEASE_FAIL. Steps already done are not undone.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.List;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.upgrade.gray.operation.GrayOperationFactory;
import kd.bos.mc.upgrade.gray.operation.ReleaseGrayOperation;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.slf4j.Logger;

public class ReleaseGrayWorker implements Runnable {

    private final static Logger log = LoggerBuilder.gotLogger(ReleaseGrayWorker.class);

    private long envId;

    private long updateId;

    private String prodNum;

    private String appGroup;

    private String appIds;

    /**
     * Account ids passed to the release operation and to every strategy change.
     */
    private List<String> dcIds;

    private GrayOperationParam param;

    private GrayAppUtils grayAppUtils;

    private PreMainAppGroupProcessor preMainAppGroupProcessor;

    private MainAppGroupUtil mainAppGroupUtil;

    private GrayStrategyProcessor grayStrategyProcessor;

    private AppGroupGeneratorRecordService appGroupGeneratorRecordService;

    private GrayingAppGroupProcessor grayingAppGroupProcessor;

    /**
     * Values are copied from the param here. The param itself is kept for the task status updates.
     */
    public ReleaseGrayWorker(long envId, GrayOperationParam param) {
        this.envId = envId;
        this.dcIds = param.getDcIds();
        this.updateId = param.getUpdateId();
        this.prodNum = param.getProdNum();
        this.appGroup = param.getAppGroup();
        this.appIds = param.getAppIds();
        this.param = param;
        initialize(envId);
    }

    private void initialize(long envId) {
        this.grayAppUtils = new GrayAppUtils(envId);
        this.appGroupGeneratorRecordService = new AppGroupGeneratorRecordService(envId);
        // One sender is shared by all four processors built below.
        DefaultZookeeperSender zookeeperSender = new DefaultZookeeperSender(envId);
        this.preMainAppGroupProcessor = new PreMainAppGroupProcessor(zookeeperSender);
        this.mainAppGroupUtil = new MainAppGroupUtil(zookeeperSender);
        this.grayStrategyProcessor = new GrayStrategyProcessor(zookeeperSender);
        // Its constructor reads the all-app flag now, so the flag reflects the state when the
        // worker is built, not when it runs.
        this.grayingAppGroupProcessor = new GrayingAppGroupProcessor(zookeeperSender);
    }

    @Override
    public void run() {
        try {
            grayAppUtils.writeGrayLog(updateId, "开始执行完成灰度，相关参数" + toString());

            // Evaluated before the release step, so both branches below use the value from before
            // it.
            boolean multiVersion = GrayAppUtils.isHavingMultiVersion(envId, appIds);

            // 需要特殊处理主体版本信息
            ReleaseGrayOperation releaseGray = GrayOperationFactory.releaseGray(envId, appGroup, dcIds);
            GrayInvokeResult releaseResult = releaseGray.releaseGray();
            // A failed release becomes an exception, so the catch records RELEASE_FAIL and no
            // group or strategy change is made.
            if (!releaseResult.isSuccess()) {
                throw new RuntimeException(releaseResult.getErrorMessage());
            }

            // Each branch deploys right after its database change, so the published values match
            // the rows.
            if (multiVersion) {
                // 覆盖前，UNI主体版本信息加到单版本主体版本信息中
                preMainAppGroupProcessor.add(appGroup, Arrays.asList(appIds.split(",")));
                preMainAppGroupProcessor.deployPreMainAppGroup();
            } else {
                // 覆盖前，要把新的json保存到数据库(mainAppGroup)
                mainAppGroupUtil.saveMainAppGroup(appIds, appGroup);
                mainAppGroupUtil.deployMainAppGroup();
                // 从单版本主体版本信息中删除这几个节点
                preMainAppGroupProcessor.remove(Arrays.asList(appIds.split(",")));
                preMainAppGroupProcessor.deployPreMainAppGroup();
            }

            // 多版本部署仅需添加全账号策略，单版本部署覆盖前需要删除全账号策略
            if (multiVersion) {
                // The multi-version case only adds the all-account strategy.
                grayStrategyProcessor.addAllUserStrategy(dcIds, prodNum, appIds, appGroup);
            } else {
                // 仅存在单个多版本类型的产品时，进行全账号策略清除
                if (GrayAppUtils.isLatestMultiVersionProd(envId, appIds)) {
                    // Used only when the check reports a single multi-version product, and clears
                    // the all-account strategy.
                    grayStrategyProcessor.removeAllUserStrategy(dcIds, appIds, appGroup);
                } else {
                    // Otherwise only the ordinary strategy for these accounts is removed.
                    grayStrategyProcessor.removeStrategy(dcIds, appIds, appGroup);
                }
            }
            // One deploy publishes whichever strategy change was made above.
            grayStrategyProcessor.deployGrayStrategy();

            // 已匹配的版本号的记录也进行移除
            appGroupGeneratorRecordService.removeRecord(appGroup, appIds, prodNum);

            // 更新灰度信息
            grayAppUtils.saveGrayHistory(prodNum, GrayAppUtils.FinalState.SUCCESS);
            // The state updates run only after every earlier step succeeded.
            GrayAppUtils.finishGrayState(envId, prodNum);
            GrayOperationTaskHelper.update(param, GrayAppUtils.GrayState.TERMINATED);
            // Version coverage for the accounts runs after the task is marked TERMINATED.
            GrayAppUtils.coverVersion(envId, prodNum, dcIds);

            // 更新灰度账号 zk
            grayingAppGroupProcessor.deployGrayingAppGroup();

            grayAppUtils.writeGrayLog(updateId, "完成灰度升级成功");
            Tools.addLog("mc_grayversion", "完成灰度升级", "完成灰度升级成功。");
        } catch (Exception e) {
            log.error("finishGray failed", e);
            // The exception message goes into the gray log for this update id.
            grayAppUtils.writeGrayLog(updateId, e.getMessage());
            // 更新灰度信息
            GrayAppUtils.updateGrayState(envId, prodNum, GrayAppUtils.GrayState.RELEASE_FAIL);
            GrayOperationTaskHelper.update(param, GrayAppUtils.GrayState.RELEASE_FAIL);
            String msg = String.format("完成灰度升级失败，%s。", e.getMessage());
            Tools.addLog("mc_grayversion", "完成灰度升级", msg);
        }

    }

    /**
     * Used in the start log. It leaves out dcIds and the param object.
     */
    @Override
    public String toString() {
        return "{" +
                "envId=" + envId +
                ", updateId=" + updateId +
                ", prodNum='" + prodNum + '\'' +
                ", appGroup='" + appGroup + '\'' +
                ", appIds='" + appIds + '\'' +
                '}';
    }
}
