/*
 * Both constructors throw a KDException with error code 625 and the message, so the expression new
 * UploadException(...) raises that KDException instead of creating an instance.
 */
package kd.bos.mc.upload;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class UploadException extends RuntimeException {
    private static final long serialVersionUID = -6602061284829721564L;

    public UploadException(String msg) {
        throw new KDException(new ErrorCode(String.valueOf(625), msg));
    }

    public UploadException(String msg, Exception e) {
        throw new KDException(new ErrorCode(String.valueOf(625), msg));
    }
}
