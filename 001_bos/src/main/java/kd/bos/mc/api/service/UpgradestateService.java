/*
 * Reports the state of an upgrade task by reading its row from T_MC_UPDATACENTERLOG. By default it
 * returns the package file name and the stored log text. With log or cosmicOnly set, it asks a
 * remote service for the live status. For the local data center it uses the local status call. For
 * any other data center, getParamsByDcId first finds that data center's tenant number, service URL
 * and access token.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * @Description 升级状态查询服务
 */
@McApiAuth(type = 5)
public class UpgradestateService extends McApiService {

    @McApiParam(name = "taskid")
    public long taskId;

    @McApiParam(notNull = false)
    public boolean log = false;

    /**
     * Together with log, this decides whether the stored log is returned or the live status is
     * queried.
     */
    @McApiParam(notNull = false)
    public boolean cosmicOnly = false;

    private static final String LOG_PARAM_TENANT_NUMBER = "tenantNumber";

    private static final String LOG_PARAM_MSERVICEURL = "mserviceUrl";

    private static final String LOG_PARAM_ACCESSTOKEN = "accessToken";

    private static final String LOG_RETURN_LOGS = "logs";

    private final static Logger LOGGER = LoggerBuilder.gotLogger(UpgradestateService.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Looks the row up by primary key, so at most one record matches the task id.
        String sql = "SELECT FID, FSCRIPTNAME, FUSERID, FLOG, FDATACENTERID, FVERSION FROM T_MC_UPDATACENTERLOG WHERE FID = ?";

        JSONObject logData = DB.query(DBRoute.basedata, sql, new Object[]{taskId}, r -> {
            // No row leads to the 601 error below, meaning the upgrade has not reported back yet.
            if (!r.next()) {
                return null;
            }
            JSONObject json = new JSONObject();
            // 日志中记录的是路径，返回包名
            json.put("scriptname", r.getString("FSCRIPTNAME"));
            json.put("userid", r.getString("FUSERID"));
            json.put("log", r.getString("FLOG"));
            json.put("datacenterid", r.getString("FDATACENTERID"));
            json.put("version", r.getString("FVERSION"));
            return json;
        });

        if (Objects.isNull(logData)) {
            return error(601, "暂无日志记录，请等待升级回传输出日志");
        }

        JSONObject data = new JSONObject();
        String scriptName = logData.getString("scriptname");
        // Only the file name is returned, for example "/a/b/pkg.zip" becomes "pkg.zip".
        data.put("scriptname", FilenameUtils.getName(scriptName));
        // When both flags are false, the stored log text is returned as is and no remote call is
        // made.
        if(!log && !cosmicOnly) {
            data.put(LOG_RETURN_LOGS, logData.getString("log"));
            return success(data);
        }
        try {
            // The stored userid and version columns are read as the log id and the remote task id.
            // If a value is missing, unboxing the null Long throws, and the catch below handles
            // it.
            long logId = logData.getLong("userid");
            long dcId = logData.getLong("datacenterid");
            String taskId = Long.toString(logData.getLong("version"));
            if(Constants.MC_SELF_DATACENTER_ID.equals(dcId)){
                data= MserviceApiUtil.getUpgradeStatus("s", taskId, Long.toString(logId));
            }else {
                // 取log
                Map<String, Object> logParams = getParamsByDcId(dcId);
                String tenantNumber = (String)logParams.get(LOG_PARAM_TENANT_NUMBER);
                String mserviceUrl = (String)logParams.get(LOG_PARAM_MSERVICEURL);
                String accessToken = (String) logParams.get(LOG_PARAM_ACCESSTOKEN);
                data = MserviceApiUtil.getUpgradeStatus("s", mserviceUrl, accessToken, taskId, Long.toString(logId), tenantNumber);
            }
            return success(data);
        } catch (Exception e){
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(msg);
            data.put(LOG_RETURN_LOGS, msg);
            return error(JSONObject.toJSONString(data));
        }
    }

    /**
     * Resolves in steps: data center to tenant id, tenant to tenant number and cluster, cluster to
     * environment id, environment id to service URL, then an access token. An empty map comes back
     * early when dcId is 0 or the data center or tenant is not found.
     */
    private static Map<String, Object> getParamsByDcId(long dcId) {
        Map<String, Object> params = new HashMap<>();
        if(0L == dcId) {
            return params;
        }

        DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid",
                new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.isNull(dc)) {
            return params;
        }
        long tenantId = dc.getLong("tenantid");

        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "billno,cluster",
                new QFilter[]{new QFilter("id", "=", tenantId)});
        if (Objects.isNull(tenant)) {
            return params;
        }
        // The service URL is found through the environment id derived from the tenant's cluster,
        // not from the data center directly.
        long envId = BGUtils.getClusterId4Update(tenant.getLong("cluster"));
        String tenantNumber = tenant.getString("billno");
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        params.put(LOG_PARAM_TENANT_NUMBER, tenantNumber);
        params.put(LOG_PARAM_MSERVICEURL, mserviceUrl);
        String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantNumber, Long.toString(dcId), false);
        params.put(LOG_PARAM_ACCESSTOKEN, accessToken);

        return params;
    }
}
