/*
 * Contract for aborting a gray upgrade and returning its outcome as a GrayInvokeResult, with
 * failures allowed to propagate.
 */
package kd.bos.mc.upgrade.gray.operation;

import kd.bos.mc.upgrade.gray.GrayInvokeResult;

public interface StopGrayOperation {
    GrayInvokeResult stopGray() throws Exception;
}
