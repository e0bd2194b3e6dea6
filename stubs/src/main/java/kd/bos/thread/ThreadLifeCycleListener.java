// Stand-in for the Cosmic host's ThreadLifeCycleListener: told when host-run work starts and ends on a thread.
package kd.bos.thread;

public interface ThreadLifeCycleListener {

    void start();

    void end();
}
