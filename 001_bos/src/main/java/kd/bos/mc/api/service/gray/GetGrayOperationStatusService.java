/*
 * Reports the summary state of a gray operation task, identified by the task id that the gray
 * operation services return; the response map has a single "state" key.
 */
package kd.bos.mc.api.service.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.gray.GrayOperationTaskHelper;

public class GetGrayOperationStatusService extends McApiService {
    @McApiParam
    private String taskId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        try {
            // A non-numeric id throws NumberFormatException, which is caught below and returned as
            // an error with its message.
            long taskId = Long.parseLong(this.taskId);
            Map<String, String> resultMap = getResultMap(taskId);
            return success("\u63a5\u53e3\u8c03\u7528\u6210\u529f", resultMap);
        } catch (Exception e) {
            LOGGER.error("get gray operation status error. taskId = {}", this.taskId, e);
            return error(e.getMessage());
        }

    }

    private Map<String, String> getResultMap(long taskId) {
        Map<String, String> res = new HashMap<>();
        String summaryState = GrayOperationTaskHelper.getSummaryState(taskId);
        res.put("state", summaryState);
        return res;
    }
}
