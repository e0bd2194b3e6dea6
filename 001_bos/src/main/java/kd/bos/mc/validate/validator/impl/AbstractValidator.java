/*
 * Shared helpers that set a ValidateJob's state to success, failed or warning, together with the
 * matching error code.
 */
package kd.bos.mc.validate.validator.impl;

import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.enums.ValidateStatus;

/**
 * 校验器基类：设置校验结果
 */
public abstract class AbstractValidator {

    protected void success(ValidateJob job) {
        job.setState(ValidateStatus.SUCCESS.getCode());
        // Clearing the code stops an earlier error from staying on a job marked successful.
        job.setErrorCode(null);
    }

    /**
     * 校验不通过，不可继续升级
     */
    protected void error(ValidateJob job, ErrorCode errorCode) {
        job.setState(ValidateStatus.FAILED.getCode());
        job.setErrorCode(errorCode);
    }

    /**
     * 校验有警告，可继续升级
     */
    protected void warning(ValidateJob job, ErrorCode errorCode) {
        job.setState(ValidateStatus.WARNING.getCode());
        job.setErrorCode(errorCode);
    }
}
