// Stand-in for the Cosmic host's ThreadLifeCycleManager: calls the registered listeners around each wrapped piece of work.
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLifeCycleManager {

    private static final List<ThreadLifeCycleListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(ThreadLifeCycleListener listener) {
        LISTENERS.add(listener);
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            LISTENERS.forEach(ThreadLifeCycleListener::start);
            try {
                runnable.run();
            } finally {
                LISTENERS.forEach(ThreadLifeCycleListener::end);
            }
        };
    }
}
