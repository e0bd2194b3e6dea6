/*
 * Contract for a lock-style marker that can be acquired, checked for holding, released or
 * force-released.
 */
package kd.bos.mc.core;

public interface Marker {
    boolean acquire() throws Exception;

    boolean holdsLock();

    void release();

    void forceRelease();
}
