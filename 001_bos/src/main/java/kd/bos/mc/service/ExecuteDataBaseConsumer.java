/*
 * Consumes build-task messages. It acknowledges the message at once, marks the task running, and
 * creates each database of the task's data center in list order. It then writes a final status, a
 * summary and a newline-joined detail log back through DataBaseTaskService. The first database
 * that fails stops the loop, and its instance name goes into the detail.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 建库任务消费者(队列 exeDataBase_service)：按数据中心的分库逐个建库，执行状态与日志写回建库任务
 */
public class ExecuteDataBaseConsumer implements MessageConsumer {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ExecuteDataBaseConsumer.class);

    /** 执行状态：0 未执行，1 执行中，2 成功，3 失败 */
    private static final String STATUS_RUNNING = "1";
    private static final String STATUS_SUCCESS = "2";
    private static final String STATUS_FAILED = "3";

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        // Acknowledging before any work means a failure later on is reported only through the task
        // record.
        acker.ack(messageId);
        // A body of another type is only logged; with no task id known, no record is updated.
        if (!(body instanceof DataBaseTask)) {
            LOGGER.error("建库任务信息格式有误，建库取消");
            return;
        }
        DataBaseTask task = (DataBaseTask) body;
        List<String> details = new ArrayList<>();
        String status = STATUS_SUCCESS;
        String logs = "建库成功";
        // Holds the database being built so the catch can name it. It stays null when the failure
        // comes before the loop, such as an unknown data center.
        DataBase current = null;
        try {
            DataCenter dc = DataCenterService.getDataCenterById(task.getDataCenterId());
            // A missing data center fails before the running status is written, so the task goes
            // straight to failed.
            if (Objects.isNull(dc)) {
                throw new Exception(String.format("数据中心[%s]不存在", task.getDataCenterId()));
            }
            DataBaseTaskService.update(task.getId(), STATUS_RUNNING, "正在执行...", null);
            for (DataBase db : dc.getDataBaseList()) {
                current = db;
                details.add(String.format("正在新建数据库[%s]...", db.getDbinstance()));
                DbExecHelper.createDataBase(db);
                details.add(String.format("新建数据库[%s]成功", db.getDbinstance()));
            }
            Tools.addLog("mc_datacenter_entity", "提交建库", String.format("数据中心[%s]建库成功", dc.getDcName()));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            status = STATUS_FAILED;
            logs = String.format("建库失败：%s", e.getMessage());
            details.add(Objects.isNull(current) ? logs
                    : String.format("新建数据库[%s]失败：%s", current.getDbinstance(), e.getMessage()));
        }
        // Runs after both success and failure. For example, two successful databases give a
        // four-line detail.
        DataBaseTaskService.update(task.getId(), status, logs, String.join("\n", details));
        LOGGER.info(String.format("建库任务[%s]执行结束：%s", task.getId(), logs));
    }
}
