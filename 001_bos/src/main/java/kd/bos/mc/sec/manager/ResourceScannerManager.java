/*
 * Owns the one background scan thread and hands out per-environment distributed locks. The static
 * initializer builds and starts the daemon thread when the class first loads. That is why start()
 * has an empty body: calling it only forces class loading.
 */
package kd.bos.mc.sec.manager;

import kd.bos.context.RequestContextCreator;
import kd.bos.dlock.DLock;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

public class ResourceScannerManager {

    private static final String LOCK_PREFIX = "resource-scanner-";

    public static final long TRY_LOCK_TIMEOUT = 300000L;
    private static final Thread thread;

    static {
        thread = wrapThread();
        thread.start();
    }

    public static void start() {
        // 只是为了初始化一个 manager
    }

    public static DLock getLock(long envId) {
        // The lock name is the prefix plus the environment id, so concurrent scans of different
        // environments never contend.
        return DLock.create(LOCK_PREFIX + envId).fastMode();
    }

    private static Thread wrapThread() {
        // The runner gets a thread-pool request context and the lifecycle wrapper before it is
        // placed on the named daemon thread.
        Runnable runnable = new RequestContextRunnable(new ResourceScanRunner(),
            RequestContextCreator.createForThreadPool());
        runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
        Thread thread = new Thread(runnable, "mc_resource_scan_daemon");
        thread.setDaemon(true);
        return thread;
    }
}
