/*
 * Carries what one polling call needs to query a data center for the result of an asynchronous
 * gray operation: connection details fixed at construction, plus a task id that is filled in
 * later. The constructor sets every field except the task id, so after construction only setTaskId
 * changes an instance.
 */
package kd.bos.mc.upgrade.pojo;

/**
 * 异步灰度操作(完成/终止灰度)时，向单个数据中心轮询结果的参数
 */
public class GrayResultPollingParam {
    /**
     * 灰度操作无对应的MC升级日志记录，查询状态时日志id固定为0
     */
    private static final String NO_LOG_ID = "0";

    private String mserviceUrl;
    private String tenantAlias;
    /**
     * 数据中心id
     */
    private String accountId;
    private String accessToken;
    private String appGroup;
    /**
     * 苍穹返回的异步任务id
     */
    private String taskId;

    public GrayResultPollingParam(String mserviceUrl, String tenantAlias, String accountId, String accessToken, String appGroup) {
        this.mserviceUrl = mserviceUrl;
        this.tenantAlias = tenantAlias;
        this.accountId = accountId;
        this.accessToken = accessToken;
        this.appGroup = appGroup;
    }

    public String getMserviceUrl() {
        return mserviceUrl;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    /**
     * The data center id is held in accountId, so this getter and the constructor's accountId
     * argument are the same value.
     */
    public String getDcId() {
        return accountId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Called once the asynchronous task id is known; until then getTaskId returns null.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getLogId() {
        return NO_LOG_ID;
    }
}
