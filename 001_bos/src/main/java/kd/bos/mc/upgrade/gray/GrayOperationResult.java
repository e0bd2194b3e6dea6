/*
 * Carries the operation type of a submitted gray release or cancel, plus the task id and message
 * filled in afterwards, and derives the state the gray record enters.
 */
package kd.bos.mc.upgrade.gray;

import kd.bos.mc.upgrade.gray.operation.OperationType;

/**
 * 灰度操作(完成/终止灰度)提交结果，操作在后台执行，按taskId查询进度
 */
public class GrayOperationResult {

    private final OperationType operationType;

    private String taskId;

    private String message;

    public GrayOperationResult(OperationType operationType) {
        this.operationType = operationType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 操作提交后灰度记录所处的状态：完成灰度中或取消灰度中
     */
    public String getStatus() {
        // RELEASE and ALL_APP_GRAY_RELEASE map to RELEASING; every other type, including null,
        // maps to CANCELLING.
        boolean release = operationType == OperationType.RELEASE || operationType == OperationType.ALL_APP_GRAY_RELEASE;
        return (release ? GrayAppUtils.GrayState.RELEASING : GrayAppUtils.GrayState.CANCELLING).name();
    }
}
