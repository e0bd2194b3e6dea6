/*
 * Creates a database-creation task for a data center and hands it to a message queue, where it
 * runs asynchronously. doCustomService saves the task with status "0", stores the generated id
 * back on it and then publishes it. The response carries the task id and the data center id.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.service.DataBaseTaskService;
import kd.bos.mc.utils.Tools;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

import org.slf4j.Logger;

/**
 * 执行建库服务
 * 功能说明：创建一个建库任务并执行
 */
@McApiAuth(type = 5)
public class ExecuteDataBaseService extends McApiService {
    /**
     * 数据中心内码
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity",field = "id")
    public long dataCenterId;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ExecuteDataBaseService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }
        DataBaseTask task = new DataBaseTask();
        Date date = new Date();
        task.setCreateTime(date);
        task.setModifyTime(date);
        task.setDataCenterId(dataCenterId);
        task.setStatus("0");
        // An id of 0 is treated as a failed save. The id is copied onto the task before
        // publishing, so the message carries it.
        long id = DataBaseTaskService.save(task);
        if(id == 0){
            return error("创建建库任务时出错");
        }
        task.setId(id);
        try {
            // If publishing fails, the task row saved above stays in place and only an error is
            // returned.
            publish(task);
        } catch (RuntimeException e) {
            LOGGER.error(String.format("数据中心[%s]，执行建库任务[%s]发送MQ失败", dataCenterId, id), e);
            return error("提交建库任务时出错");
        }
        LOGGER.info(String.format("数据中心[%s]，执行建库任务[%S]加入MQ",dataCenterId,id));
        Tools.addLog("mc_datacenter_entity", "新增", String.format("数据中心[%s]调用接口提交建库成功",dataCenterId));

        JSONObject result = new JSONObject();
        result.put("taskId",id);
        result.put("dataCenterId",dataCenterId);
        return success(result);
    }

    /**
     * The publisher is closed in finally whether or not publish succeeds. Exceptions are wrapped
     * in RuntimeException so the caller's single catch handles them.
     */
    private void publish(DataBaseTask message) {
        MessagePublisher pub = getPublisher();
        try {
            pub.publish(message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            pub.close();
        }
    }

    private MessagePublisher getPublisher() {
        MessagePublisher pub = null;
        try {
            // Tries the short queue name first and falls back to the fully qualified name if
            // creation throws. An exception from the fallback is not caught here.
            pub = MQFactory.get()
                    .createSimplePublisher("mc", "exeDataBase_service");
        } catch (Exception e) {
            LOGGER.error("create publisher exeDataBase_service error", e);
            pub = MQFactory.get()
                    .createSimplePublisher("mc", "kd.mc.mc.exeDataBase_service");
        }
        return pub;
    }
}
