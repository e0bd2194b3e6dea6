// Stand-in for the Cosmic host's ProgressBar: while started, each tick asks its listeners for the percent.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    public void addProgressListener(ProgresssListener listener) {
        addListener(ProgresssListener.class, listener);
    }

    public void start() {
        put("started", true);
    }

    public void stop() {
        put("started", false);
    }

    public void setPercent(int percent) {
        put("percent", percent);
    }

    /** host: whether ticks are running */
    public boolean isStarted() {
        return Boolean.TRUE.equals(getProps().get("started"));
    }
}
