/*
 * Contract that each upgrade-check plugin fulfils: it names its category and item types, and each
 * call fills one ValidateJob's result.
 */
package kd.bos.mc.validate.validator;

import java.util.List;

import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateJob;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.validate.service.ValidateContext;

/**
 * 升级校验器：一个校验分类及其下的校验项，可由客户通过扩展点实现
 */
public interface IValidator {

    /**
     * 校验分类，同一分类只加载第一个校验器
     */
    ValidateCategory category();

    /**
     * 校验分类下的校验项
     */
    List<ValidateType> validateTypes();

    /**
     * 支持检测的产品，默认不限
     */
    default String productNumber() {
        return "";
    }

    /**
     * 执行校验任务(job的校验项编码为validateTypes之一)，结果写入job
     */
    void validate(ValidateContext context, ValidateJob job);
}
