/*
 * Template for gray operations on one product's app group. doCustomService resolves the
 * environment and looks up the app group for prod. It splits dcIds and passes them to the
 * dcValidate hook, creates a helper via createOperationHelper, and calls doGrayOperation, which
 * subclasses override. A result without a task id is reported as failure with code 609; otherwise
 * a success map is returned for polling.
 */
package kd.bos.mc.api.service.gray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayOperationResult;
import kd.bos.mc.upgrade.gray.operation.GrayOperationHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class BaseGrayOperationService extends McApiService {
    protected static final Logger logger = LoggerBuilder.gotLogger(BaseGrayOperationService.class);

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    private String number;

    @McApiParam
    private String prod;

    /**
     * Comma-separated data center ids; each one is trimmed before dcValidate, so "a, b" becomes
     * [a, b].
     */
    @McApiParam
    private String dcIds;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        long envId = EnvironmentService.getEnvironmentId(number);
        GrayAppUtils grayAppUtils = new GrayAppUtils(envId);
        String appGroup = grayAppUtils.getAppGroup(prod);
        // 数据中心ID参数校验
        List<String> _dcIds = Arrays.stream(dcIds.split(","))
                .map(String::trim).collect(Collectors.toList());
        dcValidate(_dcIds);

        GrayOperationResult result;
        // Exceptions from creating the helper or running the operation return code 609 with the
        // message; failures earlier, such as the lookup or the split, are not caught here.
        try {
            GrayOperationHelper operationHelper = createOperationHelper(envId, prod, appGroup);
            result = doGrayOperation(operationHelper);
        } catch (Exception e) {
            logger.error("execute gray operation error.", e);
            return error(609, e.getMessage());
        }

        String taskId = result.getTaskId();
        // An empty task id means the operation was not accepted; the result fields are still
        // returned so the caller can see the message and state.
        if (StringUtils.isEmpty(taskId)) {
            return error(609, "\u5b8c\u6210\u7070\u5ea6\u64cd\u4f5c\u8c03\u7528\u5931\u8d25", toMap(result));
        }
        return success("\u5b8c\u6210\u7070\u5ea6\u64cd\u4f5c\u8c03\u7528\u6210\u529f\uff0c\u8bf7\u6839\u636etaskId\u8f6e\u8be2\u7ed3\u679c", toMap(result));
    }

    protected GrayOperationHelper createOperationHelper(long envId, String prod, String appGroup) {
        return new GrayOperationHelper(envId, prod, appGroup);
    }

    /**
     * The base version throws UnsupportedOperationException, so subclasses must override it; if
     * they do not, doCustomService reports that exception as code 609.
     */
    protected GrayOperationResult doGrayOperation(GrayOperationHelper operationHelper) throws Exception {
        throw new UnsupportedOperationException("extends it.");
    }

    /**
     * Validation hook for the trimmed ids; the base implementation accepts any list.
     */
    protected void dcValidate(List<String> dcIds) {
        // do nothing..
    }

    /**
     * Flattens the result into string fields for the response; operationType is converted with
     * toString, so it must not be null.
     */
    private Map<String, String> toMap(GrayOperationResult result) {
        Map<String, String> res = new HashMap<>();
        res.put("taskId", result.getTaskId());
        res.put("message", result.getMessage());
        res.put("state", result.getStatus());
        res.put("operationType", result.getOperationType().toString());
        return res;
    }
}
