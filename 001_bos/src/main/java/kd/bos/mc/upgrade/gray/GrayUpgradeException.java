/*
 * Gray-release error that always uses error code "625" with the given message. The second
 * constructor also keeps the cause and passes on its message.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * @Description 灰度发布异常
 *
 */
public class GrayUpgradeException extends KDException {


    private static final long serialVersionUID = -9111655514858482900L;

    public GrayUpgradeException(String msg) {
        super(new ErrorCode(String.valueOf(625), msg));
    }

    public GrayUpgradeException(Exception e, String msg) {
        super(e, new ErrorCode(String.valueOf(625), msg), e.getMessage());
    }
}
