// Stand-in for the Cosmic host's RequestContextRunnable: runs a task under a given request context.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

    private final Runnable task;
    private final RequestContext rc;

    public RequestContextRunnable(Runnable task, RequestContext rc) {
        this.task = task;
        this.rc = rc;
    }

    @Override
    public void run() {
        RequestContext old = RequestContext.get();
        RequestContext.set(rc);
        try {
            task.run();
        } finally {
            RequestContext.set(old);
        }
    }
}
