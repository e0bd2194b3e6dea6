// Stand-in for the Cosmic host's ThreadPool: a named pool running tasks under a request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task, RequestContext rc) {
        executor.execute(ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(task, rc)));
    }
}
