/*
 * Base for the app store update segment, which runs a fixed two-step sequence: a cleaner that
 * handles the patch's remove items, then an updater that installs its jar zips. At construction it
 * reads the environment, patch info, update ID and this process's child step configuration from
 * MainUpgradeContext.get(). Subclasses supply the concrete cleaner and updater, plus copyProfile,
 * which the updater calls after it succeeds. The inner step classes read the enclosing instance's
 * childSteps and logger. execute stops at the first step that fails or throws and records start
 * and end times.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.Step;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.ProgressiveStep;
import kd.bos.mc.upgrade.StepProgressRecord;
import kd.bos.mc.upload.UploadInfo;

import org.slf4j.Logger;

public abstract class AbstractAppStoreUpdate implements AppStoreUpdate {
    private static final Logger logger = LoggerBuilder.getLogger(AbstractAppStoreUpdate.class);

    /**
     * Both times are set only by execute and stay 0 until it runs.
     */
    private long startTime;  //开始时间
    private long endTime;    //结束时间
    final PatchInfo patchInfo;
    final UpgradeLogger upgradeLogger;
    final Environment environment;
    final UploadInfo uploadInfo;
    final JSONObject childSteps;
    private List<Step> steps;

    public AbstractAppStoreUpdate(UploadInfo uploadInfo){
        this.uploadInfo = uploadInfo;
        MainUpgradeContext cxt = MainUpgradeContext.get();
        this.environment = cxt.environment();
        this.patchInfo = cxt.patchInfo();
        // processCode() is called from the constructor, so a subclass override must not rely on
        // its own fields; the JSON entry found under that code feeds both step progress records.
        this.childSteps = (JSONObject) cxt.allSteps().get(processCode().getProcessCode());
        this.upgradeLogger = new UpgradeLoggerHelper(environment.getId(), cxt.updateId(), processCode());
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    /**
     * Built lazily on first call and cached; the subclass factories run once, and the cleaner
     * always precedes the updater.
     */
    public List<Step> steps() {
        if (steps == null){
            List<Step> res = new LinkedList<>();
            res.add(appStoreCleaner());
            res.add(appStoreUpdater());
            this.steps = res;
        }
        return steps;
    }

    public List<Jar> updateItems() {
        return this.patchInfo.getJarZips();
    }

    public List<RemoveItem> removeItems() {
        return this.patchInfo.getRemoveItems();
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.APPSTORE_UPDATE;
    }


    /**
     * Returns the result of the last step run. A throwing step is logged and counted as a failure,
     * and the end time and postProcess are still recorded after any step failure.
     */
    public boolean execute() {
        preProcess();
        startTime = System.currentTimeMillis();
        boolean res = true;
        for(Step step : steps()){
            try {
                res = step.execute();
                if (!res){
                    break;
                }
            }catch (Throwable throwable){
                upgradeLogger().error(step.name() + "执行异常," + throwable.getMessage());
                logger.error("step {} execute error.", step.id(), throwable);
                res = false;
                break;
            }
        }
        endTime = System.currentTimeMillis();
        postProcess();
        return res;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    protected abstract AppStoreCleaner appStoreCleaner();

    protected abstract AppStoreUpdater appStoreUpdater();

    protected abstract void copyProfile();

    protected abstract class AppStoreCleaner extends ProgressiveStep{
        /**
         * The progress record is taken from the childSteps entry keyed by this child step's number
         * when the cleaner is created.
         */
        private final StepProgressRecord record = new StepProgressRecord(ChildStep.CLEAN_APPSTORE, AbstractAppStoreUpdate.this.childSteps.getJSONObject(ChildStep.CLEAN_APPSTORE.number()));

        abstract public boolean clean();

        @Override
        public StepProgressRecord stepProgressRecord() {
            return record;
        }

        /**
         * Nothing to remove counts as success without calling clean. An exception from clean is
         * logged and still reported as success, so a failed cleanup does not stop the updater.
         */
        @Override
        public boolean doExecute() {
            try {
                if (AbstractAppStoreUpdate.this.removeItems() == null || AbstractAppStoreUpdate.this.removeItems().isEmpty()) {
                    upgradeLogger.info("无需进行应用仓库文件清理");
                    return true;
                }
                return clean();
            }catch (Throwable throwable){
                this.upgradeLogger().error("清理应用仓库文件异常，" + throwable.getMessage());
            }
            return true;
        }

        public UpgradeLogger upgradeLogger() {
            return AbstractAppStoreUpdate.this.upgradeLogger;
        }
    }

    protected abstract class AppStoreUpdater extends ProgressiveStep{
        /**
         * Reads the update child step's entry from the same childSteps object as the cleaner.
         */
        private final StepProgressRecord record = new StepProgressRecord(ChildStep.UPDATE_APPSTORE, AbstractAppStoreUpdate.this.childSteps.getJSONObject(ChildStep.UPDATE_APPSTORE.number()));

        abstract public boolean update();

        @Override
        public StepProgressRecord stepProgressRecord() {
            return record;
        }

        @Override
        public boolean doExecute() {
           return update();
        }

        public UpgradeLogger upgradeLogger() {
            return AbstractAppStoreUpdate.this.upgradeLogger;
        }

        /**
         * The profile is copied only after a successful update, and progress is posted in either
         * case.
         */
        @Override
        public void postProcess() {
            if (success()) {
                copyProfile();
            }
            postProcessProgress();
        }
    }
}
