/*
 * Writes step progress for the current thread's upgrade run. Before a step it marks the record as
 * updating, and after the step it marks success or failure with the elapsed time. Both writes use
 * the update id from MainUpgradeContext.get(), so they must run on the thread whose context holds
 * that id; otherwise a fresh context supplies id 0.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.core.upgrade.StepProcessAware;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;

public class StepProgressProcessAware implements StepProcessAware<StepProgressRecord> {

    public MainUpgradeContext ctx() {
        return MainUpgradeContext.get();
    }

    @Override
    public void preProcess(StepProgressRecord record) {
        UpgradeSteps.updateUpdatingStep(ctx().updateId(), record);
    }

    @Override
    public void postProcess(boolean success, StepProgressRecord record, long costTime) {
        if (success) {
            UpgradeSteps.updateSuccessStep(ctx().updateId(), record, costTime);
        } else {
            UpgradeSteps.updateFailedStep(ctx().updateId(), record, costTime);
        }
    }
}
