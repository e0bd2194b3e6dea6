package kd.bos.mc.service;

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
        try {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            data.set("datacenterid", task.getDataCenterId());
            data.set("exestatus", task.getStatus());
            data.set("createtime", task.getCreateTime());
            data.set("modifytime", task.getModifyTime());
            SaveServiceHelper.save(new DynamicObject[]{data});
            return (long) data.getPkValue();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return 0L;
        }
    }

    public static DynamicObject get4Api(long taskId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,datacenterid,exestatus,exelogs,exelogs_tag",
                new QFilter[]{new QFilter("id", "=", taskId)});
    }
}
