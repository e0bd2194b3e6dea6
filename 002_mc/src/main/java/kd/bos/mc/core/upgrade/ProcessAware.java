/*
 * Optional hooks run before and after work; both default to doing nothing.
 */
package kd.bos.mc.core.upgrade;

public interface ProcessAware {

    default void preProcess(){}

    default void postProcess(){}
}
