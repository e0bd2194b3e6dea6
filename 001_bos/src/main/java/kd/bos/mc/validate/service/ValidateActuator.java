/*
 * Runs every check of one validation category, meant to execute as a Runnable. run asks
 * ValidatorHelper for the category's validator, walks the validate types it declares, and for each
 * type takes the matching job from the supplied list. Each matched job is reported to
 * ValidateDispatcher as started, validated against the shared context, timed, and handed back to
 * ValidateDispatcher as finished, whether the check returned or threw.
 */
package kd.bos.mc.validate.service;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.servicehelper.TimeServiceHelper;

import org.slf4j.Logger;

/**
 * 校验执行者
 * 为特定的校验分类下的所有校验项执行者
 *
 */
public class ValidateActuator implements Runnable {
    private static final Logger LOG = LoggerBuilder.gotLogger(ValidateActuator.class);

    /**
     * The same instance is passed to every validate call made by this actuator.
     */
    ValidateContext context;
    /**
     * 校验项分类
     */
    String category;


    /**
     * 校验任务
     */
    List<ValidateJob> jobs;

    public ValidateActuator(ValidateContext context,
                            String category,
                            List<ValidateJob> jobs) {
        this.context = context;
        this.category = category;
        this.jobs = jobs;
    }

    @Override
    public void run() {
        IValidator validator = ValidatorHelper.getValidator(category);
        List<ValidateType> validateTypes = validator.validateTypes();
        if (validateTypes == null || validateTypes.isEmpty()) {
            return;
        }
        // Order follows the validator's types, not the job list; a job whose type number the
        // validator does not declare is never run, and when two jobs share a type number only the
        // first is run.
        for (ValidateType validateType : validateTypes) {
            String typeNumber = validateType.getNumber();
            ValidateJob job = jobs.stream()
                    .filter(x-> StringUtils.equals(x.getTypeNumber(),typeNumber))
                    .findFirst()
                    .orElse(null);
            if(job == null){
                continue;
            }
            long jobId = job.getJobId();
            ValidateDispatcher.updateValidateState(jobId);

            long start = TimeServiceHelper.getTimeStamp();
            // Throwable is caught so one failing check does not stop the remaining types; the job
            // gets the ERROR state and a generic code, with details only in the log.
            try {
                validator.validate(context, job);
            } catch (Throwable tx) {
                LOG.error("ValidateJob 【{}】校验异常", jobId, tx);
                ErrorCode errorCode = new ErrorCode("MC-000-000", "校验异常，请查看详细日志");
                error(job, errorCode);
            } finally {
                long end = TimeServiceHelper.getTimeStamp();
                // Clamped to at least 1, e.g. start 5000 and end 5000 record 1 rather than 0.
                job.setCostTime(Math.max(end - start, 1L));
                job.setFinishTime(TimeServiceHelper.now());

                // In finally, so every started job is reported finished.
                ValidateDispatcher.finishValidateJob(job);
            }
        }
    }

    private void error(ValidateJob job, ErrorCode errorCode) {
        job.setState(ValidateStatus.ERROR.getCode());
        job.setErrorCode(errorCode);
    }

}
