/*
 * Drives cloud-platform console operations over HTTPS for one environment.
 * loadKdCloudOperationsInfo turns the environment's platform credentials into a map of operation
 * descriptors keyed by API name. The other public methods take that map, build "k=v&k=v" parameter
 * strings, and send them through sendRequest2Kdcloud. fetchEnvApps lists the running pods of the
 * cluster, merging each pod's env variables with the config-map groups it references. restartApps,
 * lockCluster and unlockCluster report whether the platform answered errcode 0.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;

public class KdCloudOperationService {
    /**
     * 单例模式
     */
    private static volatile KdCloudOperationService kdCloudOperationService = null;

    /**
     * POST请求的API列表
     */
    private static final String[] POST_API_LIST = {"serviceRestart", "envRestart", "lockCluster", "unlockCLuster"};
    /**
     * GET请求的API列表
     */
    private static final String[] GET_API_LIST = {"getEnvApps", "getServiceInfo", "getConfigMap"};
    /**
     * Double-checked locking on a volatile field. The outer null test skips the lock once the
     * instance exists, and the inner test stops two threads from each creating one.
     */
    public static KdCloudOperationService getKdCloudOperationService(){
        if (kdCloudOperationService == null) {
            synchronized (KdCloudOperationService.class) {
                if (kdCloudOperationService == null) {
                    kdCloudOperationService = new KdCloudOperationService();
                }
            }
        }
        return kdCloudOperationService;
    }

    private static final Logger LOGGER = LoggerBuilder.getLogger(KdCloudOperationService.class);

    /**
     * Pod status codes as returned in each app's "status" field. fetchEnvApps compares them as
     * strings.
     */
    public enum ServiceStatus {
        STOPPED("已停止",1), RUNNING("运行中",2), STARTING("正在启动",3), FAILED("启动失败",4),STOPPING("正在停止",5),DISABLE("禁用",6);
        private int code;
        private String status;

        ServiceStatus(String status, int code) {
            this.code = code;
            this.status = status;
        }

        /**
         * Linear search by code. Returns null for a code that is not listed, such as 7.
         */
        public static String getStatus(int code) {
            for (ServiceStatus status : ServiceStatus.values()) {
                if (status.getCode() == code) {
                    return status.status;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Builds one KdCloudOperationInfo per API name, keyed by that name. All entries share the same
     * three credential headers and the environment's cluster, project and region; POST-list names
     * are flagged as POST and GET-list names as GET. Throws KDException with code 619 for a null
     * environment and 626 when any of the six platform fields is empty.
     */
    public HashMap<String, KdCloudOperationInfo> loadKdCloudOperationsInfo(Environment env) throws KDException {
        if (env == null) {
            ErrorCode error = new ErrorCode(String.valueOf(619), "无法获取环境信息。");
            throw new KDException(error);
        }
        String region = env.getKdcloud_region();
        String pid = env.getKdcloud_pid();
        String cname = env.getKdcloud_cname();
        String X_Console_Ukey = env.getKdcloud_xconsoleukey();
        String X_Api_ClientID = env.getKdcloud_xapiclientid();
        String X_Api_ClientSecret = env.getKdcloud_xapiclientsecret();
        if (StringUtil.isEmpty(region) || StringUtil.isEmpty(pid) || StringUtil.isEmpty(cname) || StringUtil.isEmpty(X_Console_Ukey) || StringUtil.isEmpty(X_Api_ClientID) || StringUtil.isEmpty(X_Api_ClientSecret)) {
            ErrorCode error = new ErrorCode(String.valueOf(626), String.format("请完善环境(envNumber=%s)相关的金蝶云平台信息。", env.getEnvNumber()));
            throw new KDException(error);
        }
        BasicHeader[] headers = new BasicHeader[]{new BasicHeader("X-Console-Ukey", X_Console_Ukey), new BasicHeader("X-Api-ClientID", X_Api_ClientID), new BasicHeader("X-Api-ClientSecret", X_Api_ClientSecret)};
        KdCloudOperationInfo kdCloudOperationInfo;
        HashMap<String, KdCloudOperationInfo> result = new HashMap<>();
        for (String operation : POST_API_LIST) {
            kdCloudOperationInfo = new KdCloudOperationInfo(MCProperties.get4GPaas(operation), true, (Header[]) headers, cname, pid, region, operation, env.getEnvNumber());
            result.put(operation, kdCloudOperationInfo);
        }
        for (String operation : GET_API_LIST) {
            kdCloudOperationInfo = new KdCloudOperationInfo(MCProperties.get4GPaas(operation), false, (Header[]) headers, cname, pid, region, operation, env.getEnvNumber());
            result.put(operation, kdCloudOperationInfo);
        }
        return result;
    }

    /**
     * Sends once, and only when that errcode is 5003 does it retry, stopping at errcode 0 or after
     * retryCount + 1 retries. After the n-th failed retry it sleeps n squared seconds, so
     * retryCount 5 means up to 6 retries and 1+4+9+16+25+36 = 91 seconds of sleep. The last
     * response is returned either way.
     */
    private JSONObject sendRequest2Kdcloud(KdCloudOperationInfo operationInfo, String params, UpgradeLogger loggerHelper, int retryCount) throws Exception {
        JSONObject response = sendRequest2Kdcloud(operationInfo, params, loggerHelper);
        int errCode = response.getInteger("errcode");
        if (errCode == 5003) {
            int retryCurrentCount = 0;
            while (retryCurrentCount <= retryCount) {
                retryCurrentCount++;
                response = sendRequest2Kdcloud(operationInfo, params, loggerHelper);
                if (response.getInteger("errcode") == 0) {
                    return response;
                }
                long retryInterval = (long) Math.pow(retryCurrentCount, 2.0);
                LOGGER.info(String.format("当前已重试%s次，等待%s秒后重试", retryCurrentCount, retryInterval));
                Thread.sleep(retryInterval * 1000);
            }
            return response;
        }
        return response;
    }
    /**
     * Sends a single request with no retry. POST turns the parameter string into a body map; GET
     * appends it unchanged as the query string. Logging goes to loggerHelper when given, otherwise
     * to the class logger. Only errcode and description are logged, while the whole parsed object
     * is returned.
     */
    private JSONObject sendRequest2Kdcloud(KdCloudOperationInfo operationInfo, String params, UpgradeLogger loggerHelper) throws Exception {
        String url = operationInfo.getUrl();
        String api_response ;
        if (operationInfo.isPost()) {
            if (loggerHelper == null) {
                LOGGER.info(String.format("POST:url->%s, params->%s", url, params));
            } else {
                loggerHelper.info(String.format("POST:url->%s, params->%s", url, params));
            }
            String[] param = params.split("&");
            Map<String, Object> body = new HashMap<>();
            for (String string : param) {
                // Only pieces that split into exactly two parts are kept. "a=1" is kept; "a="
                // (split drops the trailing empty part) and "a=1=2" are not.
                String[] pair = string.split("=");
                if (pair.length == 2)
                    body.put(pair[0], pair[1]);
            }
            api_response = HttpsHelper.post(url, operationInfo.getHeaders(), body, HttpsHelper.getTimeoutDefault(), HttpsHelper.getRetryTimeDefault());
        } else {
            String url_get = String.format("%s?%s", url, params);
            if (loggerHelper == null) {
                LOGGER.info(String.format("GET:url->%s", url_get));
            } else {
                loggerHelper.info(String.format("GET:url->%s", url_get));
            }
            api_response = HttpsHelper.get(url_get, operationInfo.getHeaders());
        }
        JSONObject result = JSONObject.parseObject(api_response);
        JSONObject response_log = new JSONObject();
        response_log.put("errcode",result.get("errcode"));
        response_log.put("description",result.get("description"));
        if (loggerHelper == null) {
            LOGGER.info(String.format("response->%s", response_log.toJSONString()));
        } else {
            loggerHelper.info(String.format("response->%s", response_log.toJSONString()));
        }
        return result;
    }

    /**
     * 获取苍穹所有app
     */
    public List<Map<String, String>> fetchEnvApps(Map<String, KdCloudOperationInfo> operations, UpgradeLogger loggerHelper) throws Exception {
        // Each result map has name, status, bosLibs, bizLibs, trdLibs, cusLibs and appstoreUrl.
        // Returns null, not an empty list, when getEnvApps fails or has no data. An empty list
        // means pods exist but none qualified.
        KdCloudOperationInfo operation = operations.get("getEnvApps");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid();
        //errcode为5003时重试
        JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper, 5);
        String errCode = response.getString("errcode");
        if (!"0".equals(errCode)) {
            return null;
        }
        JSONArray apps = response.getJSONArray("data");
        if (Objects.isNull(apps) || apps.isEmpty()) {
            return null;
        }
        List<Map<String, String>> result = new ArrayList<>();

        for (Object o : apps) {
            JSONObject json = (JSONObject) o;
            String status = json.getString("status");
            boolean isDisable = String.valueOf(ServiceStatus.DISABLE.getCode()).equals(status);
            boolean isStop = String.valueOf(ServiceStatus.STOPPED.getCode()).equals(status);
            boolean isStopping = String.valueOf(ServiceStatus.STOPPING.getCode()).equals(status);
            // Disabled, stopped and stopping pods are skipped. Running, starting and failed pods,
            // and any unknown code, go on.
            if (isDisable || isStop || isStopping) {
                continue;
            }
            //记录所有环境变量
            JSONArray envs = JSON.parseObject(json.getString("envs")).getJSONArray("env");
            // The "envs" field is a JSON string holding "env", a list of k/v pairs, and "env_map",
            // a list of config-map groups.
            JSONArray envMap = JSON.parseObject(json.getString("envs")).getJSONArray("env_map");
            JSONArray configData = new JSONArray();
            if (envMap != null && !envMap.isEmpty()) {
                for (Object _envMap : envMap) {
                    JSONObject jsonObject = (JSONObject) _envMap;
                    String group = jsonObject.getString("group");
                    if (StringUtils.isNotEmpty(group)) {
                        // This reassigns operation, so from here on it refers to the getConfigMap
                        // entry, and the clusterName comparison below reads that entry's cluster
                        // name.
                        operation = operations.get("getConfigMap");
                        String _params = "region=" + operation.getRegion() + "&name=" + group + "&pid=" + operation.getPid();
                        JSONObject configRes = sendRequest2Kdcloud(operation, _params, loggerHelper, 5);
                        String _errCode = configRes.getString("errcode");
                        if ("0".equals(_errCode)) {
                            JSONArray groupData = configRes.getJSONArray("data");
                            if (groupData != null) {
                                // Each group's entries are inserted at the front, and
                                // getConfigMapValue takes the first match. So when two groups
                                // define the same name, the group listed later in env_map wins.
                                configData.addAll(0, groupData);
                            }
                            continue;
                        }
                        // A failed config-map request is only logged. That group's values are then
                        // missing from the fallback lookups.
                        LOGGER.info(String.format("getConfigMap Api response: %s", configRes.toJSONString()));
                    }
                }
            }
            boolean isSetClusterName = false;
            //为环境变量mc设定断言，不支持升级mc实例
            boolean isMc = false;
            String bosLibs = null;
            String bizLibs = null;
            String trdLibs = null;
            String cusLibs = null;
            String appstoreUrl = null;
            if (Objects.nonNull(envs) && !envs.isEmpty()) {
                for (Object _env : envs) {
                    JSONObject env = (JSONObject) _env;
                    String key = env.getString("k");
                    String value = env.getString("v");
                    switch (key) {
                        // The config-map fallback applies only when the pod has the key with an
                        // empty value. If the key is absent from env, no lookup is made.
                        case "APPSTORE_URL":
                            if (StringUtils.isNotEmpty(value)) {
                                appstoreUrl = value;
                            } else {
                                // 当前pod的应用环境变量没有设定appstore_url值时，在ConfigMap里查找
                                appstoreUrl = getConfigMapValue(configData, "APPSTORE_URL");
                            }
                            break;
                        case "clusterName":
                            //集群名字为空时到ConfigMap里查找
                            if (StringUtils.isEmpty(value)) {
                                value = getConfigMapValue(configData, "clusterName");
                            }
                            // A pod belongs to this cluster only when its clusterName, taken from
                            // env or the config-map fallback, equals the operation's cluster name.
                            if (StringUtils.isNotEmpty(value) && value.equals(operation.getClusterName())) {
                                isSetClusterName = true;
                            }
                            break;
                        case "isMC":
                            if ("true".equals(value)) {
                                isMc = true;
                            }
                            break;
                        case "BOSLIBS":
                            bosLibs = value;
                            break;
                        case "BIZLIBS":
                            bizLibs = value;
                            break;
                        case "TRDLIBS":
                            trdLibs = value;
                            break;
                        case "CUSLIBS":
                            cusLibs = value;
                            break;
                        default:
                            break;
                    }
                }
            }
            // A pod is kept only if it has an APPSTORE_URL, belongs to this cluster and is not an
            // isMC pod.
            if (StringUtils.isEmpty(appstoreUrl) || !isSetClusterName || isMc) {
                loggerHelper.info(String.format("忽略pod(name=%s),因其不属于此集群的苍穹pod", json.getString("name")));
                continue;
            }
            // Missing library lists default to bos.xml and trd.xml. bizLibs and cusLibs stay null
            // when unset.
            if (StringUtils.isEmpty(bosLibs)) {
                bosLibs = "bos.xml";
            }
            if (StringUtils.isEmpty(trdLibs)) {
                trdLibs = "trd.xml";
            }
            HashMap<String, String> app = new HashMap<>();
            app.put("name", json.getString("name"));
            app.put("status", status);
            app.put("bosLibs", bosLibs);
            app.put("bizLibs", bizLibs);
            app.put("trdLibs", trdLibs);
            app.put("cusLibs", cusLibs);
            app.put("appstoreUrl", appstoreUrl);
            result.add(app);
        }
        return result;
    }

    /**
     * Returns the value of the first entry whose "name" equals key, or StringUtils.getEmpty() when
     * none matches. Callers test the result with isEmpty or isNotEmpty.
     */
    private String getConfigMapValue(JSONArray confMap, String key) {
        for (Object o : confMap) {
            JSONObject object = (JSONObject) o;
            if (key.equals(object.getString("name"))) {
                return object.getString("value");
            }
        }
        return StringUtils.getEmpty();
    }

    /**
     * 重启app，全部重启成功时返回true
     */
    public boolean restartApps(Map<String, KdCloudOperationInfo> operations, List<String> apps, UpgradeLogger loggerHelper) throws Exception {
        // Restarts the apps one at a time, using the 5003 retry, and keeps going after a failure,
        // logging it. The result is true only when every restart returned errcode 0, and it is
        // also true for an empty list.
        KdCloudOperationInfo operation = operations.get("serviceRestart");
        boolean isAllSuccess = true;
        for (String appName : apps) {
            String params = "region=" + operation.getRegion() + "&sname=" + appName + "&pid=" + operation.getPid();
            JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper, 5);
            int errCode = response.getInteger("errcode");
            if (errCode != 0) {
                loggerHelper.error(String.format("The service restart failed. [name=%s,cluster=%s]", appName, operation.getCname()));
                isAllSuccess = false;
            }
        }
        return isAllSuccess;
    }

    /**
     * Sent once without retry, with maxLockSeconds as the timeout parameter. Returns true only
     * when errcode is 0.
     */
    public boolean lockCluster(Map<String, KdCloudOperationInfo> operations, int maxLockSeconds, UpgradeLogger loggerHelper) throws Exception {
        KdCloudOperationInfo operation = operations.get("lockCluster");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid() + "&timeout=" + maxLockSeconds;
        JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper);
        int status = response.getInteger("errcode");
        return status == 0;
    }

    /**
     * Uses the "unlockCLuster" key, spelled as in POST_API_LIST, and is sent once without retry.
     */
    public boolean unlockCluster(Map<String, KdCloudOperationInfo> operations, UpgradeLogger loggerHelper) throws Exception {
        KdCloudOperationInfo operation = operations.get("unlockCLuster");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid();
        JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper);
        int status = response.getInteger("errcode");
        return status == 0;
    }
}
