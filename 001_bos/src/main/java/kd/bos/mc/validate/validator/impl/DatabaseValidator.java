/*
 * Checks stored procedures on the database instances behind the data centres being upgraded. It
 * reads each centre's data source and instance, checks each distinct pair once through
 * DbExecHelper, and fails the job with all problems listed together.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 分库信息检测：升级的数据中心的各分库实例是否缺失存储过程
 */
public class DatabaseValidator extends AbstractValidator implements IValidator {

    private static final Logger LOG = LoggerBuilder.gotLogger(DatabaseValidator.class);

    @Override
    public ValidateCategory category() {
        return ValidateCategory.CATEGORY_DATABASE;
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Collections.singletonList(ValidateType.TYPE_DATABASE_PROCEDURE);
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        if ("database_procedure".equals(job.getTypeNumber())) {
            this.procedureValidate(context, job);
        } else {
            // Any other type passes without checking.
            this.success(job);
        }
    }

    private void procedureValidate(ValidateContext context, ValidateJob job) {
        List<Long> dcIds = context.getDcIds();
        // With no data centres there is nothing to check, so the item passes without a query.
        if (dcIds == null || dcIds.isEmpty()) {
            this.success(job);
            return;
        }
        DynamicObjectCollection dbSources = QueryServiceHelper.query("mc_datacenter_db_entity", "dbsource,dbinstance",
                new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
        // 同一数据源下的同一实例只检查一次
        Set<String> instances = new LinkedHashSet<>();
        for (DynamicObject dbSource : dbSources) {
            // Rows with a blank instance are skipped. The key joins data source id and instance,
            // e.g. 101 and inst_a give 101#inst_a, and the linked set drops repeats while keeping
            // query order.
            String instance = dbSource.getString("dbinstance");
            if (StringUtils.isNotBlank(instance)) {
                instances.add(dbSource.getLong("dbsource") + "#" + instance);
            }
        }
        List<String> errors = new ArrayList<>();
        for (String item : instances) {
            // Splitting at the first # recovers both parts, since the numeric id cannot contain #,
            // even when the instance name does.
            long dbConnId = Long.parseLong(item.substring(0, item.indexOf('#')));
            String instance = item.substring(item.indexOf('#') + 1);
            SqlHelper sqlHelper = DbExecHelper.getSqlHelper(dbConnId);
            // A data source that yields no SqlHelper is recorded as an error, and its instance is
            // not checked.
            if (Objects.isNull(sqlHelper)) {
                errors.add(String.format("数据库实例[%s]的数据源不存在", instance));
                continue;
            }
            try {
                // A non-empty returned string is that instance's error text; an empty one means no
                // problem was found.
                String error = DbExecHelper.checkProcedures(sqlHelper, instance);
                if (StringUtils.isNotEmpty(error)) {
                    errors.add(error);
                }
            } catch (Exception ex) {
                LOG.error("存储过程检测失败，实例：{}，原因：{}", instance, ExceptionUtils.getExceptionStackTraceMessage(ex));
                errors.add(String.format("数据库实例[%s]存储过程检测异常：%s", instance, ex.getMessage()));
            }
        }
        if (errors.isEmpty()) {
            this.success(job);
        } else {
            this.error(job, new ErrorCode("MC-006-001", String.join("\n", errors)));
        }
    }
}
