/*
 * Wraps a step's work with timing, hooks and error capture. execute records the start time, runs
 * preProcess, calls doExecute and stores its result as the success flag. Any throwable is logged
 * through the step's logger instead of propagating, so postProcess still runs and success keeps
 * its prior value, which is false on a first run.
 */
package kd.bos.mc.core.upgrade;

public abstract class TimedStep implements Step, ProcessAware {

    private long startTime;

    private long endTime;

    private boolean success = false;

    public abstract boolean doExecute() throws Exception;

    @Override
    public boolean execute() {
        startTime = System.currentTimeMillis();
        preProcess();
        try {
            success = doExecute();
        } catch (Throwable t) {
            upgradeLogger().error("step " + this.name() + " execute error." + t.getMessage());
        } finally {
            // The end time is set even when doExecute throws, so costTime stays usable after a
            // failure.
            endTime = System.currentTimeMillis();
        }
        postProcess();
        return success;
    }


    @Override
    public boolean success() {
        return success;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    public long costTime() {
        // Clamped at zero, e.g. a clock step back giving end 1000 and start 1200 yields 0 rather
        // than -200.
        return Math.max(endTime - startTime, 0);
    }
}
