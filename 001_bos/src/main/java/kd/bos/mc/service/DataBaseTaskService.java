/*
 * Persists and reads database-build task records. save creates a record from a DataBaseTask and
 * returns its generated id. update rewrites the status, log summary, log detail and modify time
 * under that id, and get4Api reads those columns back. ExecuteDataBaseConsumer calls update with
 * the task's id, both while the build runs and when it ends.
 */
package kd.bos.mc.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 建库任务服务类(mc_database_task_entity)
 */
public class DataBaseTaskService {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DataBaseTaskService.class);

    private static final String ENTITY = "mc_database_task_entity";

    private DataBaseTaskService() {
    }

    /**
     * 保存建库任务
     *
     * @return 任务id，保存失败时返回 0
     */
    public static long save(DataBaseTask task) {
        // A failure while building or saving the record is logged and turned into 0, so callers
        // must treat 0 as "not saved" rather than as a task id.
        try {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            data.set("datacenterid", task.getDataCenterId());
            data.set("exestatus", task.getStatus());
            data.set("createtime", task.getCreateTime());
            data.set("modifytime", task.getModifyTime());
            // getPkValue is read only after the save, so the id returned is the one the save left
            // on the object.
            SaveServiceHelper.save(new DynamicObject[]{data});
            return (long) data.getPkValue();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return 0L;
        }
    }

    /**
     * 更新建库任务的执行状态与日志
     *
     * @param logs   日志摘要
     * @param detail 日志明细
     */
    public static void update(long taskId, String status, String logs, String detail) {
        // Only the status, both log fields and modifytime are changed; datacenterid and createtime
        // are saved back as they were loaded.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        data.set("exestatus", status);
        data.set("exelogs", logs);
        data.set("exelogs_tag", detail);
        data.set("modifytime", new Date());
        SaveServiceHelper.update(data);
    }

    /**
     * Only the columns an API reply needs are selected; a missing id gives null from queryOne.
     */
    public static DynamicObject get4Api(long taskId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,datacenterid,exestatus,exelogs,exelogs_tag",
                new QFilter[]{new QFilter("id", "=", taskId)});
    }
}
