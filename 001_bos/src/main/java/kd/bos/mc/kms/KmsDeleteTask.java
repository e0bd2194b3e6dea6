/*
 * The scheduled job created by KmsDeleteFormPlugin runs this task at the planned time, passing the
 * key id under "id". The task loads the key record, sets its enable flag to "0" and saves it, so
 * the record is disabled, not removed. It then removes its own plan and job, using the ids stored
 * in the record's note.
 */
package kd.bos.mc.kms;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * kms 删除任务执行器
 */
public class KmsDeleteTask extends AbstractTask {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(KmsDeleteTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 取出要删除的密钥
        Long cmkId = (Long) map.get("id");
        DynamicObject data = KmsService.getKms4Save(cmkId);
        LOGGER.info("开始执行主密钥删除调度计划，主密钥名称：{}", data.get("name"));
        // 不直接删除，先停用密钥
        data.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{data});

        JobDispatcherProxy proxy = new JobDispatcherProxy();
        // 删除计划
        String note = data.getString("note");
        // The record's enable flag is already saved by this point. A note that fails to parse, or
        // a scheduler call that fails, is only logged, so the plan and job may remain.
        try {
            JSONObject rs = JSONObject.parseObject(note);
            proxy.deletePlan(rs.getString("planId"));
            proxy.deleteJob(rs.getString("jobId"));
        }catch (Exception e) {
            LOGGER.info("清除计划删除调度信息失败：{}", e.getMessage());
        }
    }
}
