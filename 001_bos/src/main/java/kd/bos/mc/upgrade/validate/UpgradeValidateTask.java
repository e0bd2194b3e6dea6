/*
 * Background progress task that runs an UpgradeValidator for a given context and page, then always
 * updates progress and sets return data.
 */
package kd.bos.mc.upgrade.validate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.progress.AbstractTask;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.UpgradeValidator;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class UpgradeValidateTask extends AbstractTask {

    private static final Logger LOG = LoggerBuilder.gotLogger(UpgradeValidateTask.class);
    ValidateContext context;

    public UpgradeValidateTask(String pageId, ValidateContext context) {
        super(pageId);
        this.context = context;
    }

    @Override
    public void run() {
        // On failure this map holds result_state "0" and an empty result_detail. Otherwise it
        // stays empty.
        Map<String, Object> result = new HashMap<>(2);
        try {
            // The validator is given this task, the inherited cache and the context. Any exception
            // it throws is logged and turned into the failure result above.
            new UpgradeValidator(this, this.cache, context);
        } catch (Exception ex) {
            LOG.error("升级校验异常，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            result.put("result_state", "0");
            result.put("result_detail", Collections.EMPTY_LIST);
        } finally {
            // This runs in finally, so progress is updated and return data is set even when the
            // check throws.
            updateProgress();
            this.setReturnData(result);
        }
    }
}
