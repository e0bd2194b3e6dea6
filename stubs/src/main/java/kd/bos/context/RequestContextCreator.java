// Stand-in for the Cosmic host's RequestContextCreator: copies the current request context for work on pool threads.
package kd.bos.context;

public class RequestContextCreator {

    private static final String CLIENT_THREAD_POOL = "ThreadPool";

    /** 复制当前上下文，供线程池中的任务使用 */
    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        RequestContext rc = current == null ? new RequestContext() : current.copy();
        rc.setClient(CLIENT_THREAD_POOL);
        return rc;
    }

    public static void restoreForThreadPool(RequestContext rc) {
        RequestContext.set(rc);
    }
}
