/*
 * Unchecked exception for failed monitor calls; the two-argument constructor keeps the underlying
 * cause for stack traces.
 */
package kd.bos.mc.monitor;

/**
 * monitor 接口调用异常
 */
public class MonitorInvocationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MonitorInvocationException(String message) {
        super(message);
    }

    public MonitorInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
