/*
 * Checks that each data centre being upgraded can obtain an access token from the cluster's
 * service URL. The job fails with one line for each centre that cannot.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 环境检测：升级的各数据中心能否通过集群服务地址获取苍穹服务(通信凭证)
 */
public class EnvironmentValidator extends AbstractValidator implements IValidator {

    private static final Logger LOG = LoggerBuilder.gotLogger(EnvironmentValidator.class);

    @Override
    public ValidateCategory category() {
        return ValidateCategory.CATEGORY_ENVIRONMENT;
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Collections.singletonList(ValidateType.TYPE_SKY_SERVICE);
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        if ("sky_service".equals(job.getTypeNumber())) {
            this.skyServiceValidate(context, job);
        } else {
            // Any other type passes without checking.
            this.success(job);
        }
    }

    private void skyServiceValidate(ValidateContext context, ValidateJob job) {
        String serviceUrl = context.getServiceUrl();
        // Without a service URL no centre can be tried, so the item fails at once.
        if (StringUtils.isBlank(serviceUrl)) {
            this.error(job, new ErrorCode("MC-001-001", "集群未配置服务地址，无法获取苍穹服务"));
            return;
        }
        List<DataCenter> dataCenters = context.getDataCenters();
        // Unlike the database check, an empty centre list is a failure here, not a pass.
        if (dataCenters == null || dataCenters.isEmpty()) {
            this.error(job, new ErrorCode("MC-001-002", "未获取到需要升级的启用数据中心"));
            return;
        }
        List<String> errors = new ArrayList<>(dataCenters.size());
        for (DataCenter dataCenter : dataCenters) {
            // The centre id, as text, serves as the account id, and the tenant's number is looked
            // up for each centre.
            String accountId = String.valueOf(dataCenter.getCenterId());
            String tenantNumber = TenantService.getNumber(dataCenter.getTenantId());
            try {
                // The token itself is discarded; only whether the call throws decides the result.
                MserviceApiUtil.getAccessToken(serviceUrl, tenantNumber, accountId, false);
            } catch (Exception ex) {
                // Each centre is tried even after earlier ones fail, so the message names every
                // failing centre.
                LOG.error("获取苍穹服务失败，数据中心：{}，原因：{}", accountId, ExceptionUtils.getExceptionStackTraceMessage(ex));
                errors.add(String.format("数据中心[%s]获取苍穹服务失败：%s", dataCenter.getDcName(), ex.getMessage()));
            }
        }
        if (errors.isEmpty()) {
            this.success(job);
        } else {
            this.error(job, new ErrorCode("MC-001-003", String.join("\n", errors)));
        }
    }
}
