/*
 * Returns an app group for a cluster using one of three modes chosen by the optional mode
 * parameter. "0" generates the next gray app group for tag and prod, and "0" is also used when
 * mode is absent. "1" reads the app group recorded in a gray batch, and "2" finds the main app
 * group for the first app id in tag. The result goes under the "appGroup" key, and exceptions
 * become an error carrying the stack trace.
 */
package kd.bos.mc.api.service.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.AppGroupGeneratorRecordService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.AppGroupGenerator;
import kd.bos.mc.upgrade.gray.MainAppGroupService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class GenerateAppGroup extends McApiService {

    /**
     * Mode values are compared as strings in the switch below.
     */
    public static final String MODE_GENERATE = "0";

    public static final String MODE_GRAYING = "1";

    public static final String MODE_MAIN = "2";

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String number;
    /**
     * In MODE_MAIN this is read as a comma-separated list of app ids, of which only the first is
     * used; "bos-all" is mapped to "bos".
     */
    @McApiParam
    public String tag;
    @McApiParam
    public String prod;

    @McApiParam(notNull = false)
    public String mode;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(GetGrayAppGroup.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        Long envId = EnvironmentService.getEnvironmentId(this.number);
        // Defaulting before the switch stops a missing mode from reaching switch(mode), where a
        // null string would throw NullPointerException.
        mode = StringUtils.isEmpty(this.mode) ? MODE_GENERATE : this.mode;
        if (envId == null) {
            return error("\u65e0\u6cd5\u83b7\u53d6\u96c6\u7fa4ID");
        }

        try {
            Map<String, String> res = new HashMap<>();
            // Starts empty, so MODE_MAIN reports an empty app group when no main group row
            // matches.
            String appGroup = StringUtils.getEmpty();
            // A mode other than "0", "1" or "2" matches no case and returns success with an empty
            // map.
            switch (mode) {
                case MODE_GENERATE:
                    // 灰度实例组生成的逻辑
                    AppGroupGenerator generator = new AppGroupGenerator(envId);
                    appGroup = generator.nextAppGroup(tag, prod);

                    LOGGER.info("generate appGroup: {}, tag is {}, prod is {}", appGroup, tag, prod);
                    res.put("appGroup", appGroup);
                    break;
                case MODE_GRAYING:
                    // 查询灰度分批批次中的灰度AppGroup
                    AppGroupGeneratorRecordService recordService = new AppGroupGeneratorRecordService(envId);
                    appGroup = recordService.getAppGroup(tag, prod);

                    LOGGER.info("graying appGroup: {}, tag is {}, prod is {}", appGroup, tag, prod);
                    res.put("appGroup", appGroup);
                    break;
                case MODE_MAIN:
                    // 查询出主实例组
                    DynamicObjectCollection collection = MainAppGroupService.queryMainAppGroup(envId);
                    // For example, tag "bos-all" queries "bos" and tag "fi,hr" queries "fi"; the
                    // first row whose appid equals it supplies the app group.
                    if (!collection.isEmpty()) {
                        String queryAppId;
                        if ("bos-all".equals(tag)) {
                            queryAppId = "bos";
                        } else {
                            String[] split = tag.split(",");
                            queryAppId = split[0];
                        }
                        // A tag such as ",x" gives an empty first element; this break leaves the
                        // whole switch, so no appGroup key is added.
                        if (StringUtils.isEmpty(queryAppId)) {
                            break;
                        }

                        for (DynamicObject object : collection) {
                            String appId = object.getString("appid");
                            if (queryAppId.equals(appId)) {
                                appGroup = object.getString("appgroup");
                                // This break only ends the loop; the log and put below still run.
                                break;
                            }
                        }
                    }
                    LOGGER.info("main appGroup: {}, tag is {}, prod is {}", appGroup, tag, prod);
                    res.put("appGroup", appGroup);
                    break;
            }

            return success("\u63a5\u53e3\u8c03\u7528\u6210\u529f", res);
        } catch (Exception e) {
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error("invoke api generate app group error, trace: {}", traceMessage);
            return error(traceMessage);
        }
    }
}
