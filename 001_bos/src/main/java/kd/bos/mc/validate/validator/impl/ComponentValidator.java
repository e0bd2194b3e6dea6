/*
 * Checks the cluster's ZooKeeper, Redis and message-queue connections, one per job, through
 * ComponentStatusHelper. A check that returns passes, and a check that throws becomes a failed job
 * with a code and message for that component.
 */
package kd.bos.mc.validate.validator.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.utils.ComponentStatusHelper;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 组件信息检测：集群的zookeeper、redis、消息队列配置及连接
 */
public class ComponentValidator extends AbstractValidator implements IValidator {

    private static final Logger LOG = LoggerBuilder.gotLogger(ComponentValidator.class);

    @Override
    public ValidateCategory category() {
        return ValidateCategory.CATEGORY_COMPONENT;
    }

    @Override
    public List<ValidateType> validateTypes() {
        List<ValidateType> validateTypes = new ArrayList<>(3);
        validateTypes.add(ValidateType.TYPE_COMPONENT_ZOOKEEPER_CONNECT);
        validateTypes.add(ValidateType.TYPE_COMPONENT_REDIS_CONNECT);
        validateTypes.add(ValidateType.TYPE_COMPONENT_MESSAGE_QUEUE_CONNECT);
        return validateTypes;
    }

    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        String typeNumber = job.getTypeNumber();
        try {
            // The helper is built inside the try, so an exception from its constructor is also
            // reported as this item's failure.
            ComponentStatusHelper helper = new ComponentStatusHelper(context.getClusterId());
            // A null type number makes this switch throw, and the catch turns that into a failure.
            switch (typeNumber) {
                case "component_zk_connect":
                    helper.checkZookeeperStatus();
                    break;
                case "component_redis_connect":
                    helper.checkRedisStatus();
                    break;
                case "component_mq_connect":
                    helper.checkMQStatus();
                    break;
                // An unrecognised type runs no check and is marked successful.
                default:
                    break;
            }
            this.success(job);
        } catch (Exception ex) {
            LOG.error("组件校验【" + typeNumber + "】失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            // Code and message follow the type; e.g. a failed redis check gives MC-005-002 and
            // redis连接失败： plus the exception message, or null when the exception has none.
            this.error(job, new ErrorCode(getErrorCode(typeNumber), getMessage(typeNumber, ex.getMessage())));
        }
    }

    private String getErrorCode(String typeNumber) {
        switch (typeNumber) {
            case "component_zk_connect":
                return "MC-005-001";
            case "component_redis_connect":
                return "MC-005-002";
            default:
                // Any type other than the ZooKeeper and Redis ones, unknown types included, falls
                // to the message-queue code.
                return "MC-005-003";
        }
    }

    private String getMessage(String typeNumber, String message) {
        switch (typeNumber) {
            case "component_zk_connect":
                return "zookeeper连接失败：" + message;
            case "component_redis_connect":
                return "redis连接失败：" + message;
            default:
                return "消息队列连接失败：" + message;
        }
    }
}
