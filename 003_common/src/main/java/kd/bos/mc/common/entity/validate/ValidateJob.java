/*
 * Records one run of a single validation check: the job id, the check's code and name, the
 * resulting state and error code, how long it took and when it finished. The constructor fills
 * only the identity and a zero cost, and the setters fill in the outcome afterwards.
 */
package kd.bos.mc.common.entity.validate;

import java.io.Serializable;
import java.util.Date;

import kd.bos.mc.common.entity.ErrorCode;

/**
 * <pre>
 *   校验任务
 * </pre>
 */
public class ValidateJob implements Serializable {

    private static final long serialVersionUID = -5165353696531690794L;

    /**
     * state, errorCode and finishTime stay null until they are set, so a job read before it
     * completes has no result.
     */
    public ValidateJob(long jobId, String typeNumber, String type) {
        this.jobId = jobId;
        this.typeNumber = typeNumber;
        this.type = type;
        this.costTime = 0;
    }

    /**
     * 校验任务ID
     */
    private long jobId;

    /**
     * 检查项编码
     */
    private String typeNumber;

    /**
     * 检查项名称
     */
    private String type;

    /**
     * 校验结果状态
     */
    private String state;

    /**
     * 错误编码
     */
    private ErrorCode errorCode;

    /**
     * 耗时
     */
    private long costTime;

    /**
     * 完成时间
     */
    private Date finishTime;

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(String typeNumber) {
        this.typeNumber = typeNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Starts at 0 from the constructor; the unit is whatever the caller passes to setCostTime.
     */
    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    /**
     * Returns the stored Date itself, so changing it changes this job's finish time.
     */
    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }
}
