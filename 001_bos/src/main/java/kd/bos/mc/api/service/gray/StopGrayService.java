/*
 * Cancels the gray deployment through the base gray-operation flow, passing an empty callback to
 * cancelGray.
 */
package kd.bos.mc.api.service.gray;

import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.operation.GrayOperationHelper;

public class StopGrayService extends BaseGrayOperationService {

    @Override
    protected GrayOperationResult doGrayOperation(GrayOperationHelper operationHelper) throws Exception {
        return operationHelper.cancelGray(() -> {
        });
    }
}
