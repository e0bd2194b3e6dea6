package kd.bos.mc.upgrade;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 升级过程异常.
 *
 * {@link ErrorCode#getErrorCode()} = {@code 625}
 */
public class UpdateException extends KDException {


    private static final long serialVersionUID = 7879010896319831337L;

    /**
     * {@link ErrorCode#getErrorCode()} = {@code 625}
     *
     * @param msg    errorMessarge and ErrorCode.message
     */
    public UpdateException(String msg) {
        // The cause is null here.
        this(msg, null);
    }

    /**
     * {@link ErrorCode#getErrorCode()} = {@code 625}
     *
     * @param msg    errorMessarge and ErrorCode.message
     * @param e      cause
     */
    public UpdateException(String msg, Throwable e) {
        // The error code is always 625, and msg serves as both the exception message and the
        // ErrorCode message.
        super(e, new ErrorCode(String.valueOf(625), msg));
    }
}
