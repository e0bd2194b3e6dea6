/*
 * Runs every registered validator's items in one pass inside the constructor. Start, current item,
 * percentage, the JSON list of job results and a finished flag are written to the page cache, and
 * task.updateProgress is called after each item.
 */
package kd.bos.mc.validate.validator;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.constant.ValidateParamConst;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.progress.AbstractTask;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.service.ValidatorFactory;
import kd.bos.servicehelper.TimeServiceHelper;

import org.slf4j.Logger;

/**
 * 在后台任务中依次执行所有校验器的校验项，通过页面缓存反馈进度和结果
 */
public class UpgradeValidator {

    private static final Logger LOG = LoggerBuilder.gotLogger(UpgradeValidator.class);

    public UpgradeValidator(AbstractTask task, IPageCache cache, ValidateContext context) {
        cache.put(ValidateParamConst.CACHE_IS_START, Boolean.TRUE.toString());
        Map<String, IValidator> validators = ValidatorFactory.getValidators();
        // Items are counted up front so progress is a share of all items; a null list counts as
        // zero and is skipped below.
        int total = validators.values().stream().mapToInt(v -> v.validateTypes() == null ? 0 : v.validateTypes().size()).sum();
        List<ValidateJob> jobs = new ArrayList<>(total);
        for (IValidator validator : validators.values()) {
            if (validator.validateTypes() == null) {
                continue;
            }
            for (ValidateType type : validator.validateTypes()) {
                // Job ids run 1, 2, 3 and so on across all validators.
                ValidateJob job = new ValidateJob(jobs.size() + 1L, type.getNumber(), type.getName());
                cache.put(ValidateParamConst.CACHE_PROGRESS_DESC, validator.category().getName() + "：" + type.getName());
                long start = TimeServiceHelper.getTimeStamp();
                try {
                    validator.validate(context, job);
                } catch (Throwable tx) {
                    LOG.error("校验项【{}】校验异常", type.getNumber(), tx);
                    job.setState(ValidateStatus.ERROR.getCode());
                    job.setErrorCode(new ErrorCode("MC-000-000", "校验异常，请查看详细日志"));
                }
                // Cost has a floor of 1, so a very fast item never records zero.
                job.setCostTime(Math.max(TimeServiceHelper.getTimeStamp() - start, 1L));
                job.setFinishTime(TimeServiceHelper.now());
                jobs.add(job);
                // The percentage uses integer division, e.g. 3 of 8 items gives 3*100/8 = 37.
                cache.put(ValidateParamConst.CACHE_PROGRESS, String.valueOf(jobs.size() * 100 / Math.max(total, 1)));
                task.updateProgress();
            }
        }
        // Results are cached before the finished flag is set, so a reader that sees the flag also
        // finds the data.
        cache.put(ValidateParamConst.CACHE_RETURN_DATA, JSON.toJSONString(jobs));
        cache.put(ValidateParamConst.CACHE_IS_FINISHED, Boolean.TRUE.toString());
    }
}
