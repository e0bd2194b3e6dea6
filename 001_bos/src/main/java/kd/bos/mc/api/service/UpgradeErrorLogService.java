/*
 * Returns the problem entries of one upgrade run. It queries the data center update log for rows
 * with the given run id whose state is the success-with-warning or the error state, ordered by
 * state. Each row becomes a map of file, status and, when the row's version is nonzero, a link to
 * its detail log page. That link is built from the current request's client URL.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.UpgradeState;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据升级任务ID获取错误日志
 */
@McApiAuth(type = 5)
public class UpgradeErrorLogService extends McApiService {

    /**
     * 升级任务ID
     * long
     * 必填
     */
    @McApiParam
    public long updateId;

    /**
     * States are matched by their enum names, which is the form the state column is filtered on
     * here.
     */
    private static final String[] ERROR_VALUES = new String[]{UpgradeState.SUCCESS_WARNING.getEnumName(), UpgradeState.ERROR.getEnumName()};
    private static final String CURRENT_API = "kapi/app/mc/UpgradeErrorLogService";
    private static final String DETAIL_URL = "mcLogDetail.html?taskid=";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        DynamicObjectCollection data = QueryServiceHelper.query("mc_datacenter_update_log",
                "scriptname,state,version",
                new QFilter[]{
                        new QFilter("excutenumber", "=", this.updateId)
                                .and(new QFilter("state", "in", ERROR_VALUES))
                }, "state");
        List<Map<String, Object>> res = new ArrayList<>();
        for (DynamicObject d : data) {
            Map<String, Object> re = new HashMap<>();
            re.put("file", d.get("scriptname"));
            re.put("status", d.get("state"));
            // The version column is read as the detail task id; rows with 0 get no details key at
            // all rather than an empty one.
            long taskId = d.getLong("version");
            if (taskId != 0) {
                // 事件ID为0 不需要查看详细日志
                String detailUrl = getMcLogDetailUrl(taskId);
                re.put("details", detailUrl);
            }
            res.add(re);
        }
        return success(res);
    }

    /**
     * 升级详情日志地址
     *
     * @param taskId 升级详情编码
     * @return mc 升级详情日志请求地址
     */
    private static String getMcLogDetailUrl(Long taskId) {
        String url = RequestContext.get().getClientUrl();
        // Strips this API's path from the client URL and appends the detail page:
        // "Xkapi/app/mc/UpgradeErrorLogService" with task 5 gives "XmcLogDetail.html?taskid=5".
        return url.replace(CURRENT_API, "") + DETAIL_URL + taskId;
    }
}
