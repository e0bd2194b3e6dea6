// Stand-in for the Cosmic host's ThreadPools: named thread pools and one-off threads, in process.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContextCreator;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(newCachedExecutorService(name, coreSize, maxSize));
    }

    /** 核心线程数之外的任务排队，空闲线程 60 秒后回收 */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.max(coreSize, maxSize), Math.max(coreSize, maxSize),
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static void executeOnce(String name, Runnable task) {
        start(name, ThreadLifeCycleManager.wrapRunnable(task));
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        start(name, ThreadLifeCycleManager.wrapRunnable(
                new RequestContextRunnable(task, RequestContextCreator.createForThreadPool())));
    }

    private static void start(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
