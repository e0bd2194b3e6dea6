/*
 * Base for timed upgrade steps that report progress. The pre and post hooks of TimedStep pass the
 * subclass's StepProgressRecord to this step's own StepProgressProcessAware. That object marks the
 * record as running before the step and as succeeded or failed, with its cost time, afterwards.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.core.upgrade.TimedStep;

public abstract class ProgressiveStep extends TimedStep {
    private final StepProgressProcessAware progressProcessAware = new StepProgressProcessAware();

    public StepProgressProcessAware progressProcessAware() {
        return progressProcessAware;
    }

    public abstract StepProgressRecord stepProgressRecord();

    @Override
    public void preProcess() {
        prePrecessProgress();
    }

    @Override
    public void postProcess() {
        postProcessProgress();
    }

    public void prePrecessProgress() {
        progressProcessAware().preProcess(stepProgressRecord());
    }

    public void postProcessProgress() {
        // success() and costTime() come from TimedStep; this is reached through postProcess, after
        // the step body.
        progressProcessAware().postProcess(success(), stepProgressRecord(), costTime());
    }
}
