// Stand-in for the Cosmic host's DLock: a named lock shared by the whole process; held by the DLock object that took it.
package kd.bos.dlock;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    /**
     * Holders sit in a static map in this JVM, so a lock shuts out only this process's threads;
     * the host's DLock is distributed and shuts out other processes too.
     */
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;
    private String info;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** 进程内的锁没有远端等待，快速模式与普通模式相同 */
    public DLock fastMode() {
        return this;
    }

    public synchronized boolean tryLock() {
        if (HOLDERS.get(key) == this) {
            return true;
        }
        info = String.format("%s locked by thread %s at %s", key, Thread.currentThread().getName(), new Date());
        return HOLDERS.putIfAbsent(key, this) == null;
    }

    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void unlock() {
        HOLDERS.remove(key, this);
    }

    @Override
    public void close() {
        unlock();
    }

    /** 锁被持有时返回持有信息，否则 null */
    public static String getLockInfo(String key) {
        DLock holder = HOLDERS.get(key);
        return holder == null ? null : holder.info;
    }

    public static void forceUnlock(String... keys) {
        for (String key : keys) {
            HOLDERS.remove(key);
        }
    }
}
