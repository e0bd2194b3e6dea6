/*
 * Builds one process-wide registry of IValidator instances keyed by category number, filled once
 * during class initialization. Built-in validators are created first from a fixed list of class
 * names, and implementations registered through ExtensionFactory come after them. Entries are
 * added only when absent, so a built-in keeps its category against any extension. Single lookups
 * and the full map are both served from the same LinkedHashMap, which keeps load order.
 */
package kd.bos.mc.validate.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.validate.validator.IValidator;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * 加载校验器实现类
 */
public class ValidatorFactory {

    private static final Logger LOG = LoggerBuilder.gotLogger(ValidatorFactory.class);

    private static final Map<String, IValidator> VALIDATORS = new LinkedHashMap<>(0);

    private static final String[] DEFAULT_VALIDATOR_CLASS_NAMES = {
        "kd.bos.mc.validate.validator.impl.EnvironmentValidator",
        "kd.bos.mc.validate.validator.impl.ConfigValidator",
        "kd.bos.mc.validate.validator.impl.PatchValidator",
        "kd.bos.mc.validate.validator.impl.MachineValidator",
        "kd.bos.mc.validate.validator.impl.ComponentValidator",
        "kd.bos.mc.validate.validator.impl.DatabaseValidator",
        "kd.bos.mc.validate.validator.impl.VersionMutexValidator"
    };

    static {
        // A failure loading any built-in validator escapes as a RuntimeException and fails class
        // initialization, which makes every later use of this class fail; extension failures are
        // caught inside loadCustom instead.
        LOG.info("begin validator factory init");
        try {
            // 优先加载默认的校验实现类
            loadDefault();
            // 加载客户实现的校验实现类
            loadCustom();
        } catch (Exception ex) {
            throw new RuntimeException("加载升级校验类失败，原因："
                + ExceptionUtils.getFullStackTrace(ex), ex);
        }
        LOG.info("all loaded: {}", VALIDATORS);
    }

    private static void loadDefault() throws ClassNotFoundException {
        for (String className : DEFAULT_VALIDATOR_CLASS_NAMES) {
            load(Class.forName(className));
        }
    }

    private static void loadCustom() {
        try {
            ExtensionFactory<IValidator> factory = ExtensionFactory.getExtensionFacotry(IValidator.class);
            Map<String, Class<?>> classes = factory.getExtensionClasses();
            classes.forEach((k, extClass) -> load(extClass));
        } catch (Throwable th) {
            LOG.error("load Custom implementation error, the reason is {}",
                ExceptionUtils.getFullStackTrace(th));
        }
    }

    private static void load(Class<?> clazz) {
        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure is logged
            // and rethrown.
            IValidator validator = (IValidator) clazz.newInstance();
            String category = validator.category().getNumber();
            // 只加载第一次，不允许覆盖
            VALIDATORS.putIfAbsent(category, validator);
        } catch (Exception ex) {
            LOG.error("load validator failed", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * 获取对应的校验器
     *
     * @param category 校验分类
     * @return 校验器
     */
    public static IValidator getValidator(String category) {
        // An unknown category throws instead of returning null.
        IValidator validator = VALIDATORS.get(category);
        if (validator == null) {
            throw new RuntimeException("not support validator: " + category);
        }
        return validator;
    }

    /**
     * 获取所有校验器
     */
    public static Map<String, IValidator> getValidators() {
        // Returns the registry map itself, not a copy.
        return VALIDATORS;
    }
}
