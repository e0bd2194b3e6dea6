/*
 * Constructing this exception throws a KDException with error code 601 and the given message, so
 * no instance is returned.
 */
package kd.bos.mc.upload.filter;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ValidateException extends RuntimeException {
  private static final long serialVersionUID = 2183699569508876100L;

  public ValidateException(String message) {
    throw new KDException(new ErrorCode(String.valueOf(601), message));
  }
}
