package kd.bos.mc.upgrade.gray.operation;

import kd.bos.mc.upgrade.gray.GrayInvokeResult;

/**
 * ReleaseGray implements this synchronously and AsyncReleaseGray asynchronously;
 * GrayOperationFactory chooses between them.
 */
public interface ReleaseGrayOperation {

    /**
     * release gray
     *
     * @return the operation result
     * @throws Exception error happened.
     */
    GrayInvokeResult releaseGray() throws Exception;

}
