/*
 * Callbacks around processing a value; the post hook gets the outcome and the elapsed time.
 */
package kd.bos.mc.core.upgrade;

public interface StepProcessAware<T> {

    void preProcess(T t);

    void postProcess(boolean success, T t, long costTime);
}
