/*
 * Adds, changes or removes key/value entries in the advanceconfig collection of one
 * mc_environment_entity record, chosen by clusterNumber. doCustomService first runs the base-class
 * pre-check and reads a "config" map from the request. It then loads the record, collects its
 * current keys and branches on operation ("new", "modify" or "delete"). Each branch splits the
 * input into applied and skipped maps, saves the record only if at least one key was applied, and
 * returns both maps in the result data. Any exception is logged and returned as an error message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * <p>Description: 集群级高级配置修改
 */
@McApiAuth(type = 5)
public class EditAdvanceConf extends McApiService {

    /**
     * Request value matched against the record's number field in the load query below.
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    /**
     * Selects the branch; any value other than new, modify or delete ends in an error result.
     */
    @McApiParam
    public String operation;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EditAdvanceConf.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // If the base-class pre-check fails, its message is returned before the request map is
        // read.
        if (!super.beforeCustomService(map)) {
            return error(getErrorMessage());
        }
        try {
            // 解析参数 config
            if (Objects.isNull(map.get("config"))) {
                return error("配置项参数为空");
            }
            // 入参配置项
            Map<String, String> configs = (Map) map.get("config");
            // 查询集群
            String selectProp = "advanceconfig.advancekey,advanceconfig.advancevalue";
            // Only the key and value fields of the advanceconfig entries are selected for loading.
            DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectProp, new QFilter[]{
                    new QFilter("number", "=", clusterNumber)
            });
            // 查询集群配置
            DynamicObjectCollection advanceConfs = env.getDynamicObjectCollection("advanceconfig");
            // Snapshot of the stored keys taken before any change; all three branches test input
            // keys against this list, not against the live collection.
            List<String> keys = advanceConfs.stream()
                    .map(conf -> conf.getString("advancekey"))
                    .collect(Collectors.toList());
            JSONObject data = new JSONObject();
            if ("new".equals(operation)) {
                // 新增
                Map<String, String> existConfs = new HashMap<>();
                Map<String, String> newConfs = new HashMap<>();
                for (Map.Entry<String, String> config : configs.entrySet()) {
                    // 校验配置项格式
                    String msg = checkConf(config);
                    // checkConf returns the literal "true" on success and any other string is the
                    // error; the first bad entry fails the whole request and nothing is saved.
                    if (!"true".equals(msg)) {
                        return error(msg);
                    }
                    // Keys that already exist are reported back, not overwritten.
                    if (keys.contains(config.getKey())) {
                        existConfs.put(config.getKey(), config.getValue());
                    } else {
                        // 配置不存在，新建
                        DynamicObject newConf = advanceConfs.addNew();
                        newConf.set("advancekey", config.getKey());
                        newConf.set("advancevalue", config.getValue());
                        newConfs.put(config.getKey(), config.getValue());
                    }
                }
                // Example: input {a:1, b:2} where only a exists gives newConfs {b:2}; the record
                // is saved and a is listed as already present. If every key already exists,
                // success is returned without saving.
                if (newConfs.isEmpty()) {
                    return success("集群中已存在所有配置项", null);
                }
                SaveServiceHelper.save(new DynamicObject[]{env});
                data.put("新增成功的配置项", newConfs);
                if (!existConfs.isEmpty()) {
                    data.put("已存在的配置项", existConfs);
                    return success("部分配置新增成功", data);
                }
                return success("所有配置新增成功", data);
            } else if ("modify".equals(operation)) {
                // 修改
                Map<String, String> notExistConfs = new HashMap<>();
                Map<String, String> modifyConfs = new HashMap<>();
                for (Map.Entry<String, String> config : configs.entrySet()) {
                    // 校验配置项格式
                    String msg = checkConf(config);
                    if (!"true".equals(msg)) {
                        return error(msg);
                    }
                    if (!keys.contains(config.getKey())) {
                        notExistConfs.put(config.getKey(), config.getValue());
                    }
                }
                // Loops over the stored entries rather than the input, so every entry whose key
                // appears in configs gets the new value, even if several entries share that key.
                advanceConfs.forEach(c -> {
                    String key = c.getString("advancekey");
                    if (configs.containsKey(key)) {
                        c.set("advancevalue", configs.get(key));
                        modifyConfs.put(key, configs.get(key));
                    }
                });
                // Unlike the new branch, finding nothing to apply is reported as an error.
                if (modifyConfs.isEmpty()) {
                    return error("集群中未找到需要修改的配置项");
                }
                SaveServiceHelper.update(env);
                data.put("修改成功的配置项", modifyConfs);
                if (!notExistConfs.isEmpty()) {
                    data.put("未找到的配置项", notExistConfs);
                    return success("部分配置修改成功", data);
                }
                return success("所有配置修改成功", data);
            } else if ("delete".equals(operation)) {
                // 删除
                Map<String, String> notExistConfs = new HashMap<>();
                Map<String, String> deleteConfs = new HashMap<>();
                // This branch does not call checkConf, so a blank key is simply reported as not
                // found.
                for (Map.Entry<String, String> config : configs.entrySet()) {
                    if (!keys.contains(config.getKey())) {
                        notExistConfs.put(config.getKey(), config.getValue());
                        continue;
                    }
                    // Removes every stored entry with this key, not just the first one.
                    advanceConfs.removeIf(c -> config.getKey().equals(c.getString("advancekey")));
                    deleteConfs.put(config.getKey(), config.getValue());
                }
                if (deleteConfs.isEmpty()) {
                    return error("集群中未找到需要删除的配置项");
                }
                SaveServiceHelper.save(new DynamicObject[]{env});
                data.put("成功删除的配置项", deleteConfs);
                if (!notExistConfs.isEmpty()) {
                    data.put("未找到的配置项", notExistConfs);
                    return success("部分配置删除成功", data);
                }
                return success("全部配置删除成功", data);
            } else {
                return error(String.format("操作类型[%s]不存在", operation));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }

    /**
     * Trims only for the emptiness tests; the 100-character limit counts the untrimmed string, so
     * a key of 98 characters plus three spaces fails. The checks run in order and only the first
     * failing one is reported.
     */
    private String checkConf(Map.Entry<String, String> config) {
        String msg = "true";
        if (StringUtils.isEmpty(config.getKey().trim())) {
            msg = "存在配置项key为空";
        } else if (StringUtils.isEmpty(config.getValue().trim())) {
            msg = "存在配置项value为空";
        } else if (config.getKey().length() > 100) {
            msg = "配置项key长度超过限制：" + config.getKey();
        } else if (config.getValue().length() > 100) {
            msg = "配置项value长度超过限制：" + config.getValue();
        }
        return msg;
    }
}
