/*
 * Names and creates the management center's background executors. One-off tasks run through
 * ThreadPools under a task name. The rebuild and gray pools are new bounded executors each time,
 * named after the update id or after the environment and app group.
 */
package kd.bos.mc.utils;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

/**
 * 管理中心后台任务的线程(池)
 * 返回的线程池为每次新建，调用方提交任务后自行 shutdown
 */
public class ExecutorFactory {

    /**
     * 灰度调用各数据中心的并发数
     */
    private static final int GRAY_INVOKE_POOL_SIZE = 8;

    private ExecutorFactory() {
    }

    /**
     * 升级后同步开发资源(扫描应用仓库、静态资源)
     */
    public static void executeDevelopResourceSynchronize(long envId, Runnable runner) {
        ThreadPools.executeOnceIncludeRequestContext("mc-developResourceSynchronize-" + envId, runner);
    }

    /**
     * 升级后重建数据中心的线程池
     */
    public static ExecutorService getRebuildExecutor(long updateId, int parallelSize) {
        // A parallelSize of 0 or below still yields a one-thread pool.
        int size = Math.max(parallelSize, 1);
        return ThreadPools.newCachedExecutorService("mc-rebuild-" + updateId, size, size);
    }

    /**
     * 后台执行灰度操作(完成灰度、取消灰度)
     */
    public static void executeGrayOperation(String name, Runnable worker) {
        ThreadPools.executeOnceIncludeRequestContext("mc-" + name, worker);
    }

    public static ExecutorService getReleaseGrayInvokeExecutor(long envId, String appGroup) {
        // Core and maximum size are both 8, so one pool calls at most 8 data centers at once.
        return ThreadPools.newCachedExecutorService("mc-releaseGray-" + envId + "-" + appGroup,
                GRAY_INVOKE_POOL_SIZE, GRAY_INVOKE_POOL_SIZE);
    }

    public static ExecutorService getStopGrayInvokeExecutor(long envId, String appGroup) {
        return ThreadPools.newCachedExecutorService("mc-stopGray-" + envId + "-" + appGroup,
                GRAY_INVOKE_POOL_SIZE, GRAY_INVOKE_POOL_SIZE);
    }
}
