package kd.bos.mc.auditlog;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * MC和MCP 审计日志增加
 */
public class MCAduitLog {
    /**
     * 保存操作记录进入缓存，等待批量入库
     *
     * @param dynamicObjects
     */
    public static void saveOpBuffer(DynamicObject[] dynamicObjects, String... monitorFields) {
        // Buffered variants go through the queue and batch save. saveOp and delOp write each log
        // at once on the caller thread.
        AuditLog.getInstance().push(dynamicObjects, false, false,null,null,  monitorFields);
    }

    /**
     * 保存操作记录立即入库
     *
     * @param dynamicObjects
     */
    public static void saveOp(DynamicObject[] dynamicObjects, String... monitorFields) {
        AuditLog.getInstance().push(dynamicObjects, false, true,null,null,  monitorFields);
    }


    /**
     * 删除操作记录进入缓存，等待批量入库
     *
     * @param dynamicObjects
     */
    public static void delOpBuffer(DynamicObject[] dynamicObjects, String... monitorFields) {
        // Delete variants diff each entity against itself instead of a cached copy.
        AuditLog.getInstance().push(dynamicObjects, true, false,null,null,  monitorFields);
    }

    /**
     * 删除操作记录立即入库
     *
     * @param dynamicObjects
     */
    public static void delOp(DynamicObject[] dynamicObjects, String... monitorFields) {
        AuditLog.getInstance().push(dynamicObjects, true, true,null,null,  monitorFields);
    }


    /**
     * 定制化插入审计日志
     * @param dynamicObjects
     * @param isDelete 是否删除，会影响 cacheEntity 取值
     * @param isSaveNow  是否立即入库
     * @param customCacheObjHandler  CacheObj
     * @param customAuditLogInfoHandler AuditLogInfo
     * @param monitorFields 监控字段
     */
    public static void customOp(DynamicObject[] dynamicObjects,boolean isDelete, boolean isSaveNow, CustomCacheObjHandler customCacheObjHandler,CustomAuditLogInfoHandler customAuditLogInfoHandler,  String... monitorFields) {
        // Either handler may be null to skip that step.
        AuditLog.getInstance().push(dynamicObjects, isDelete, isSaveNow,customCacheObjHandler,customAuditLogInfoHandler,  monitorFields);
    }
}
