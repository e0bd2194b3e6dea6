/*
 * Returns the stored outcome of a database task by its id. Once the base class validation passes,
 * it loads the task record and copies five of its fields into a JSON object under new keys: id,
 * data center id, execution status, logs and log detail.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DataBaseTaskService;

/**
 * 获取sql执行结果
 * <p> 参数：
 * <p>
 * taskId <br>
 * 任务ID
 *
 */
@McApiAuth(type = 5)
public class GetExecuteDBResultService extends McApiService {

    /**
     * Task id to look up; the annotation links it to the id field of the database task entity.
     */
    @McApiParam
    @McApiOrm(entity = "mc_database_task_entity", field = "id")
    public long taskId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        DynamicObject task = DataBaseTaskService.get4Api(taskId);
        JSONObject result = new JSONObject();
        result.put("taskId", task.get("id"));
        result.put("dataCenterId", task.get("datacenterid"));
        result.put("status", task.get("exestatus"));
        result.put("logs", task.get("exelogs"));
        result.put("detail", task.get("exelogs_tag"));
        return success(result);
    }

}
