/*
 * Callback that adjusts an audit log record before saving and returns the record to save.
 */
package kd.bos.mc.auditlog;

import kd.bos.mc.mode.AuditLogInfo;

/**
 * 定制入库前的审计日志
 */
@FunctionalInterface
public interface CustomAuditLogInfoHandler {

    AuditLogInfo handler(AuditLogInfo auditLogInfo);
}
