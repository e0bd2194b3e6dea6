/*
 * Holds the dispatch state of an upgrade: a running map, a completion flag, a maxQ value and a
 * nested map keyed by Long and then Boolean. getUpgradeDispatchInfo returns a lazily created
 * instance per calling thread, and the constructor is private, so another thread sees the same
 * instance only when it is handed over, as UpgradeDataCenterThread receives it. isComplete is
 * volatile so that writes are visible across threads; the other fields are plain.
 */
package kd.bos.mc.upgrade;

import java.util.concurrent.ConcurrentMap;

public class UpgradeDispatchInfo {
    private UpgradeDispatchInfo() {
    }

    private static final ThreadLocal<UpgradeDispatchInfo> upgradeDispatchInfoThreadLocal = ThreadLocal
        .withInitial(UpgradeDispatchInfo::new);


    private ConcurrentMap<String, Integer> runningMap;
    private volatile boolean isComplete;
    private int maxQ;

    private ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map;

    public static UpgradeDispatchInfo getUpgradeDispatchInfo() {
        return upgradeDispatchInfoThreadLocal.get();
    }


    public ConcurrentMap<String, Integer> getRunningMap() {
        return runningMap;
    }

    public void setRunningMap(ConcurrentMap<String, Integer> runningMap) {
        this.runningMap = runningMap;
    }

    public int getMaxQ() {
        return maxQ;
    }

    public void setMaxQ(int maxQ) {
        this.maxQ = maxQ;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> getMap() {
        return map;
    }

    public void setMap(ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map) {
        this.map = map;
    }
}
