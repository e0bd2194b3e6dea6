/*
 * Lets an API caller update the management console's own configuration rows. doCustomService reads
 * the public String parameter fields by reflection, skips empty ones and renames each to its
 * stored key through SELF_CONF_MAP. It then loads the matching mc_selfconf_entity rows, overwrites
 * their values and saves them in one batch. A new service URL is also copied into the common
 * parameter mc.server.url. A field that fails while being read or mapped is logged and named in
 * the success message, and the call does not abort.
 */
package kd.bos.mc.api.service;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditMCSelfConf extends McApiService {

    @McApiParam(notNull = false)
    public String mcServiceUrl;

    @McApiParam(notNull = false)
    public String mcAppStorePath;

    @McApiParam(notNull = false)
    public String mcStaticResourcePath;

    @McApiParam(notNull = false)
    public String patchWareHouseUrl;

    @McApiParam(notNull = false)
    public String patchWareHousePath;

    @McApiParam(notNull = false)
    public String attachmentUrl;

    /**
     * Maps each parameter field name to its key in mc_selfconf_entity. A new String parameter
     * field needs an entry here, or it will be reported as failed.
     */
    private static final Map<String, String> SELF_CONF_MAP = new HashMap<String, String>(8);

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EditMCSelfConf.class);

    static{
        SELF_CONF_MAP.put("mcServiceUrl","mcserviceurl");
        SELF_CONF_MAP.put("mcAppStorePath","mcappstorepath");
        SELF_CONF_MAP.put("mcStaticResourcePath","mcstaticresourcepath");
        SELF_CONF_MAP.put("patchWareHouseUrl","patchwarehouseurl");
        SELF_CONF_MAP.put("patchWareHousePath","patchwarehousepath");
        SELF_CONF_MAP.put("attachmentUrl","attachmenturl");
    }


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // On failure the base class's own error message is returned as the result.
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }
        Class<? extends EditMCSelfConf> clazz = this.getClass();
        // getDeclaredFields also returns the static fields, but SELF_CONF_MAP and LOGGER are not
        // Strings, so the type check below skips them.
        Field[] fields = clazz.getDeclaredFields();
        Map<String,Object> map = new HashMap<>(fields.length);
        List<String> failedList = new ArrayList<>(fields.length);
        for(Field field : fields){
            if(field.getType().equals(String.class)){
                String name = field.getName();
                try {
                    String value = (String)field.get(this);
                    // A null or empty value means the caller did not send that setting, so it is
                    // left unchanged.
                    if(StringUtils.isEmpty(value)){
                        continue;
                    }
                    if(!SELF_CONF_MAP.containsKey(name)){
                        throw new Exception(String.format("映射关系[SELF_CONF_MAP]中无[%s]映射值，请联系管理员。",name));
                    }
                    map.put(SELF_CONF_MAP.get(name),value);
                } catch (Exception e) {
                    failedList.add(name);
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }

        // This is reached when every parameter was empty or failed.
        if(map.isEmpty()){
            return error("未读取到待更新配置，请检查参数。");
        }

        // Only rows whose key already exists are loaded and updated; a key with no row is never
        // created here.
        DynamicObject[] cfs = BusinessDataServiceHelper.load("mc_selfconf_entity","id,key,value",new QFilter[]{new QFilter("key","in",map.keySet())});
        for(DynamicObject cf : cfs){
            String key = cf.getString("key");
            if(map.containsKey(key)){
                cf.set("value",map.get(key));
            }
        }
        SaveServiceHelper.save(cfs);

        // 如果修改了mcserviceurl，需要同时修改公共参数mc.server.url
        if(map.containsKey("mcserviceurl")){
            DynamicObject data = CommonConfService.getByNumber("mc.server.url");
            // If the common parameter mc.server.url does not exist, the copy is skipped and the
            // call still succeeds.
            if(Objects.nonNull(data)){
                data.set("value",map.get("mcserviceurl"));
                SaveServiceHelper.save(new DynamicObject[]{data});
            }
        }

        String log = "调用接口修改自身配置成功！";
        // For example, if attachmentUrl failed, the message gets the failure note with
        // "attachmentUrl" appended, and it is still returned as success.
        if(!failedList.isEmpty()){
            log += String.format("部分参数保存失败，请查看后台日志：%s",String.join(",",failedList));
        }
        Tools.addLog("mc_selfconf_entity", "修改",log);
        return success(log);
    }
}
