/*
 * Buffers audit log records in a queue and saves them from a background daemon thread, while
 * sendMq offers a direct path. The single instance is built at class load, and its constructor
 * calls initialize, so the queue and the thread exist before getInstance returns. The queue, the
 * wake interval and the batch size come from the parent Log.
 */
package kd.bos.mc.auditlog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.service.AuditLogService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 审计日志(mc_audit_log)写入，单例
 */
public class AuditLog extends Log {
    private static final Logger LOGGER = LoggerBuilder.getLogger(AuditLog.class);

    private static final AuditLog INSTANCE = new AuditLog();

    private AuditLog() {
        initialize();
    }

    public static AuditLog getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化队列，并启动守护线程定时将队列中的日志入库
     */
    @Override
    void initialize() {
        queue = new ConcurrentLinkedQueue<>();
        Thread daemon = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(daemonThreadInterval);
                    // Calls saveNow until the queue reports empty, so a backlog larger than one
                    // batch drains within one wake-up.
                    while (!queue.isEmpty()) {
                        saveNow();
                    }
                } catch (InterruptedException e) {
                    // An interruption ends the thread; any other exception is logged, and the loop
                    // sleeps and tries again.
                    return;
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }, "auditLogDaemonThread");
        daemon.setDaemon(true);
        daemon.start();
    }

    /**
     * 取出一批日志，最多batchSaveSize条
     */
    @Override
    public List<AuditLogInfo> poll() {
        int size = batchSaveSize.get();
        List<AuditLogInfo> auditLogInfos = new ArrayList<>(size);
        AuditLogInfo auditLogInfo;
        // Stops at the size limit or at an empty queue; with a limit of 100 and 250 records
        // queued, 100 are returned and 150 stay queued.
        while (auditLogInfos.size() < size && (auditLogInfo = queue.poll()) != null) {
            auditLogInfos.add(auditLogInfo);
        }
        return auditLogInfos;
    }

    /**
     * 不经队列直接入库
     */
    @Override
    public void sendMq(AuditLogInfo auditLogInfo) {
        SaveServiceHelper.save(new DynamicObject[]{AuditLogService.entityToDynamicObject(auditLogInfo)});
    }
}
