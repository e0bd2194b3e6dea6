/*
 * Marks something that can be stopped on request through terminate().
 */
package kd.bos.mc.core.framework;

public interface Terminable {

    void terminate();
}
