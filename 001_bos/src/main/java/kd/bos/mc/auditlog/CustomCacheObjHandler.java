/*
 * Callback that takes the cached pre-change object and returns the baseline used for audit
 * comparison.
 */
package kd.bos.mc.auditlog;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 定制审计日志比对用的原数据
 */
@FunctionalInterface
public interface CustomCacheObjHandler {

    DynamicObject handler(DynamicObject cacheObj);
}
