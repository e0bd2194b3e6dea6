/*
 * Wraps calls from this management side to a data center's service endpoint: login for an access
 * token, package deployment, before/after-deploy hooks, gray release control, message push, OLAP
 * data-source updates and upgrade-log polling. Most HTTP calls first get a token from
 * getAccessToken and send it with the tenant alias as headers built by getMserviceHeaders.
 * Deploy-style calls put a small JSON object, URL-encoded, into a "type=...&params=..." query
 * string. Responses are parsed by getJsonObject, which accepts either one object or an array that
 * holds it. A parallel set of methods loads one mc_datacenter_update_log record by id, appends
 * text through appendLog, updates state or progress fields and saves it.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.mode.DM;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.DCUpgradeParam;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeState;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.pojo.GrayResultPollingParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;

/**
 * Every member is static and the class keeps no state beyond the logger and the path constants.
 * Each path is appended directly to a base URL with no separator, so the base must already end
 * with a slash.
 */
public class MserviceApiUtil {
    private final static String UPGRADE_LOGIN_API = "api/upgradeLogin.do";
    /**
     * Paths ending in "?" are followed directly by the caller's query string, for example
     * "type=u&params=<encoded JSON>".
     */
    private final static String UPGRADE_API = "api/mc/deploy/doDeploy.do?";
    private final static String BEFORE_DC_UPGRADE = "api/mc/deploy/beforeDeploy.do?";
    private final static String AFTER_DC_UPGRADE = "api/mc/deploy/afterDeploy.do?";

    /**
     * Used by messageBroadcast and messageDelete, whose callers pass in the access token and
     * tenant alias themselves.
     */
    private final static String MESSAGE_BROADCAST = "kapi/app/portal/fetchMessagePush";
    private final static String MESSAGE_DELETE = "kapi/app/portal/msgPushDelete";

    private final static String MESSAGE_BROADCAST_V2 = "kapi/app/base/showMessage";
    /**
     * The %s in this path and in MESSAGE_SEARCH is filled with the message id through
     * String.format before the base URL is prepended.
     */
    private final static String MESSAGE_DELETE_V2 = "kapi/app/base/deleteMessage?msgId=%s";
    private final static String MESSAGE_SEARCH = "kapi/app/base/searchMessage?msgId=%s";
    private final static String DELETE_GRAY_APP = "kapi/app/base/deleteGrayApp";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MserviceApiUtil.class);

    /**
     * Both OLAP paths are posted through postMservcieAPI with a JSON body that the caller builds.
     */
    private static final String UPDATE_OLAP_SOURCE = "kapi/app/cm/updatedatasource";

    private static final String UPDATE_OLAP_BUDGET_SOURCE = "kapi/app/bgbd/bgupdatedatasource";

    /**
     * Splits the comma list and skips empty segments, so "1001,,1002" sends two posts. For each id
     * it looks up the tenant number, logs in without extra retries and posts the same body. The
     * returned map is keyed by account id and holds either the response body or, on IOException, a
     * stack-trace string. A non-numeric id or a failed login throws and ends the loop, and results
     * already gathered are lost.
     */
    public static Map<String, Object> messageBroadcastV2(String mserviceUrl, String accountIds, String data) {
        String url = mserviceUrl + MESSAGE_BROADCAST_V2;
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> res = new HashMap<>();
        for (String accountId : accountIds.split(",")) {
            if (StringUtils.isEmpty(accountId)) {
                continue;
            }
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            // The one header map is reused across iterations. Clearing it stops the previous
            // account's token from being sent, and reuse works because each post finishes before
            // the next iteration starts.
            headers.clear();
            headers.put("accessToken", accessToken);
            headers.put("tenantAlias", tenantAlias);

            res.put(accountId, commonPostJson(url, headers, data));
        }
        return res;
    }

    /**
     * Resolves the tenant number from the account id, logs in to get a token and issues a GET. The
     * raw response body is returned without checking any success flag.
     */
    public static String messageDeleteV2(String mserviceUrl, String accountId, String msgId) {
        String url = mserviceUrl + String.format(MESSAGE_DELETE_V2, msgId);
        String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
        String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);

        return HttpClientUtils.get(url, headers, null);
    }

    /**
     * Builds its request the same way as messageDeleteV2 but uses the search path. The response
     * body is returned as is.
     */
    public static String searchMessage(String mserviceUrl, String accountId, String msgId) {
        String url = mserviceUrl + String.format(MESSAGE_SEARCH, msgId);
        String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
        String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);

        return HttpClientUtils.get(url, headers, null);
    }

    /**
     * Turns an IOException into its stack-trace text, so one failing account does not stop
     * messageBroadcastV2. Callers must inspect the returned content to tell a failure from a
     * normal body.
     */
    private static String commonPostJson(String url, Map<String, String> headers, String data) {
        try {
            return HttpClientUtils.postjson(url, headers, data);
        } catch (IOException e) {
            return ExceptionUtils.getExceptionStackTraceMessage(e);
        }
    }

    /**
     * 推送消息
     */
    public static boolean messageBroadcast(String mserviceUrl, String accessToken, String tenantAlias,
                                           String accountIds, String title, String msg, String sendTime, String endTime, String msgCode)
            throws IOException {
        // Values are in milliseconds and are used only by this method: 5000 for connecting and
        // 20000 for reading. messageDelete uses HttpClientUtils' default overload instead. The
        // method returns true or throws, and never returns false.
        int connectionTimeout = 5000;
        int readTimeout = 20000;
        String url = mserviceUrl + MESSAGE_BROADCAST;
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);
        JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("msgCode", msgCode);
        data.put("message", msg);
        data.put("sendTime", sendTime);
        data.put("endTime", endTime);
        data.put("accountIds", accountIds);
        String resp = HttpClientUtils.postjson(url, headers, data.toJSONString(), connectionTimeout, readTimeout);
        LOGGER.info(String.format("message broadcast resp : %s", resp));
        boolean result = parsePostResult(resp);
        // On failure the body is parsed a second time so its message and errorCode fields can go
        // into the IOException text.
        if (!result) {
            JSONObject obj = JSON.parseObject(resp);
            throw new IOException(String.format("broadcast error, message[%s], errorCode[%s]", obj.getString("message"),
                    obj.getString("errorCode")));
        }
        return true;
    }

    /**
     * 移除消息
     */
    public static boolean messageDelete(String mserviceUrl, String accessToken, String tenantAlias, String accountIds,
                                        String msgCode) throws IOException {
        // init param
        String url = mserviceUrl + MESSAGE_DELETE;
        // Posts the message code and the account id list to the older delete path. A response
        // without success true becomes an IOException built from the same fields as in
        // messageBroadcast.
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);
        JSONObject data = new JSONObject();
        data.put("msgCode", msgCode);
        data.put("accountIds", accountIds);

        // execute
        String resp = HttpClientUtils.postjson(url, headers, data.toJSONString());
        LOGGER.info(String.format("message delete response : %s", resp));

        // parse result
        if (!parsePostResult(resp)) {
            JSONObject obj = JSON.parseObject(resp);
            throw new IOException(String.format("delete message failed, message[%s], errorCode[%s]",
                    obj.getString("message"), obj.getString("errorCode")));
        }
        return true;
    }

    /**
     * Expects the response to be a JSON object carrying a boolean "success" field.
     */
    private static boolean parsePostResult(String resp) {
        JSONObject obj = JSON.parseObject(resp);
        return obj.getBoolean("success");
    }

    /**
     * Swaps envId for the cluster id returned by BGUtils.getBlueClusterId, and the service URL is
     * read for that cluster. A null dcIds checks every enabled data center grouped by tenant.
     * Otherwise the given id string is grouped by DataCenterService.sortDCIds.
     */
    public static void checkCosmicIsAlive(Long envId, String dcIds) throws Exception {
        // 获取蓝区集群信息
        envId = BGUtils.getBlueClusterId(envId, true);
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        try {
            if (Objects.isNull(dcIds)){
                // 集群下所有数据中心
                Map<String, Set<Long>> enableDC = EnvironmentService.getEnableDC(envId);
                if (enableDC.isEmpty()){
                    // This plain Exception is not a KDException, so it passes the catch below
                    // unchanged.
                    throw new Exception("集群下无启用数据中心。");
                }
                // 检查
                checkCosmicIsAlive(mserviceUrl, enableDC);
            } else {
                // 指定数据中心
                checkCosmicIsAlive(mserviceUrl, DataCenterService.sortDCIds(dcIds));
            }
        } catch (KDException e) {
            // Error codes built in this class are numeric strings, so parseInt succeeds on them.
            // Code 626 is the one getAccessToken uses for any failure that is not a connection
            // problem, and here it gets a hint to publish the cluster and restart. Every other
            // KDException is wrapped as the cause of a plain Exception.
            String errorCode = e.getErrorCode().getCode();
            int intErrorCode = Integer.parseInt(errorCode);
            if (intErrorCode == 626){
                throw new Exception("获取苍穹数据中心信息失败，请发布集群后重启苍穹服务。");
            }
            throw new Exception(e);
        }
    }

    /**
     * Merges the failing ids from each tenant's check into one set. Any KDException from a tenant
     * propagates out of this loop.
     */
    public static Set<Long> checkCosmicIsAlive(String mserviceUrl, Map<String, Set<Long>> tenantDCMap){
        Set<Long> res = new HashSet<>();
        for(Map.Entry<String, Set<Long>> entry : tenantDCMap.entrySet()){
            res.addAll(checkCosmicIsAlive(mserviceUrl, entry.getKey(), entry.getValue()));
        }
        return res;
    }

    /**
     * Checks each data center by requesting a token, without the long retry, and discards the
     * token. A failing id is logged and added to the result.
     */
    public static Set<Long> checkCosmicIsAlive(String mserviceUrl, String tenantNum, Set<Long> dcIds){
        Set<Long> res = new HashSet<>();
        for(Long dcId : dcIds){
            try {
                getAccessToken(mserviceUrl, tenantNum, String.valueOf(dcId), false);
            } catch (Exception e){
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                res.add(dcId);
                // getAccessToken reports every failure as a KDException, so in practice the first
                // failing data center rethrows here. The returned set is therefore empty whenever
                // the method returns normally.
                if (e instanceof KDException){
                    throw e;
                }
            }
        }
        return res;
    }

    /**
     * 执行dm独立升级
     */
    public static JSONObject excuteUprade(DM dm, boolean isUnzip, UpgradeModel upgradeModel) {

        // Runs the deployment through the in-process "MQDeployService.deployMC" dispatch rather
        // than over HTTP. It sends type "u" and a string-valued argument map. A null upgradeModel
        // falls back to UpgradeModel.ALL's int value for "category".
        int category = UpgradeModel.ALL.getIntValue();
        if (Objects.nonNull(upgradeModel)) {
            category = upgradeModel.getIntValue();
        }
        Map<String, String> args = new HashMap<>();
        args.put("dmurl", dm.getDmUrl());
        args.put("ver", dm.getVer());
        args.put("productName", dm.getProductName());
        args.put("isv", dm.getIsv());
        args.put("md5", dm.getSecret());
        args.put("unzip", String.valueOf(isUnzip));
        args.put("productNumber", dm.getProductNumber());
        args.put("category", Integer.toString(category));

        Map<String, Object> params = new HashMap<>();
        params.put("type", "u");
        params.put("params", args);
        Map result = (Map) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC", new Object[] {params});
        LOGGER.info(String.format("upgrade DM content:%s", JSON.toJSONString(result)));
        // A null reply and a reply whose "success" is false both raise a KDException with code
        // 609. In the second case the whole reply is embedded in the message.
        if (result == null) {
            ErrorCode error =
                    new ErrorCode(String.valueOf(609), "mservice执行升级出错:请求接口返回数据为空！");
            throw new KDException(error, new Object[] {});
        }
        boolean isSuccess = (boolean)result.get("success");
        if(!isSuccess) {
            ErrorCode error =
                    new ErrorCode(String.valueOf(609), "mservice执行升级出错:" + JSON.toJSONString(result));
            throw new KDException(error, new Object[] {});
        }

        // Round-trips "data" through a JSON string so any map type the dispatch returns becomes a
        // fastjson JSONObject. No HTTP response exists here, so there is no trace header, and
        // traceId is set to empty to keep the same keys as the HTTP variant.
        JSONObject dataJSONObject = JSON.parseObject(JSON.toJSONString(result.get("data")));

        // traceId 直接置空
        dataJSONObject.put("traceId", "");

        return dataJSONObject;
    }

    /**
     * 执行dm升级
     */
    public static JSONObject excuteUprade(String mserviceUrl, String tenantAlias, String accessToken,
        DM dm, boolean isUnzip, DCUpgradeParam dcUpgradeParam)
        throws Exception {
        // HTTP variant: sends a GET to the deploy path with the encoded parameters and reads the
        // body plus the "traceId" response header. Errors from the request itself are raised by
        // getUpgradeResp before the try block and propagate unchanged. Only parsing and content
        // failures are rewrapped as KDException code 609.
        LOGGER.info("execute dm upgrade, mserviceUrl:{}, tenantAlias:{}", mserviceUrl, tenantAlias);
        // 1.构建请求
        String url = genUpgradeUrl(mserviceUrl, dcUpgradeParam, dm, isUnzip);
        Map<String, String> headerMap = getMserviceHeaders(accessToken, tenantAlias);

        LOGGER.info(String.format("upgrade DM url: %s", url));

        // 2.获取升级响应
        Map<String, String> respMap = getUpgradeResp(url, headerMap);
        String traceId = respMap.get("traceId");
        String resp = respMap.get("resp");

        // 3.解析响应数据
        try {
            LOGGER.info(String.format("upgrade DM content: %s", resp));
            if (StringUtils.isEmpty(resp)) {
                throw new Exception("接口返回数据为空！");
            }

            // getJsonObject also accepts a one-element array. Comparing success as a string lets
            // both a boolean true and the text "true" pass.
            JSONObject respJSONObject = getJsonObject(resp);
            String isSuccess = respJSONObject.getString("success");

            if (!"true".equals(isSuccess)) {
                throw new Exception(String.format("接口返回异常：%s", resp));
            }

            // The "data" field is re-parsed as its own object, and the header traceId is added so
            // callers can correlate the task with server logs.
            JSONObject dataJSONObject = JSON.parseObject(respJSONObject.getString("data"));
            dataJSONObject.put("traceId", traceId);

            return dataJSONObject;
        }
        catch (Exception ex) {
            throw new KDException(new ErrorCode(String.valueOf(609),
                String.format("mservice执行升级出错: %s", ex.getMessage())));
        }
    }

    /**
     * Sends the token under both "accessToken" and "access_token", so endpoints reading either
     * name receive it.
     */
    private static Map<String, String> getMserviceHeaders(String accessToken, String tenantAlias) {
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", tenantAlias);
        return headers;
    }

    /**
     * Only the JSON value is URL-encoded as UTF-8. The fixed "type=u&params=" prefix is appended
     * raw, directly after UPGRADE_API's trailing "?".
     */
    private static String genUpgradeUrl(String mserviceUrl, DCUpgradeParam dcUpgradeParam, DM dm, boolean isUnzip)
        throws UnsupportedEncodingException {
        String type = "u";
        String params = "type=" + type + "&params=";
        String urlEncodeParams =
            URLEncoder.encode(genSendParams(dcUpgradeParam, dm, isUnzip), StandardCharsets.UTF_8.name());
        return mserviceUrl + UPGRADE_API + params + urlEncodeParams;
    }

    /**
     * Builds the deploy JSON by string concatenation. "unzip", "category" and "bigTablePack" are
     * sent as quoted strings, for example "unzip":"true". This variant reads the version from
     * getProductVersion, while the dispatch variant uses getVer.
     */
    private static String genSendParams(DCUpgradeParam dcUpgradeParam, DM dm, boolean isUnzip) {
        // 控制灰度升级时appGroup参数
        String appendParam = StringUtils.getEmpty();
        // For a gray upgrade the pair carries its own trailing comma so the fixed fields can
        // follow it. With appGroup "g1" the result starts {"appGroup":"g1","dmurl":...}, and
        // without gray it starts {"dmurl":...}.
        if (dcUpgradeParam.isGrayUpgrade()) {
            appendParam = String.format("\"%s\":\"%s\",", "appGroup", dcUpgradeParam.getAppGroup());
        }

        //设置版本语义化
        String verCaption = "{\"starry\":\""+dm.getStarryDisplayName()+"\",\""+dm.getProductNumber()+"\":\""+dm.getDisplayName()+"\"}";
        // "vercaption" is the only nested value and is left unquoted. It maps "starry" and the
        // product number to their display names.
        return "{" + appendParam
            + "\"dmurl\":\"" + dm.getDmUrl() + "\","
            + "\"ver\":\"" + dm.getProductVersion() + "\","
            + "\"productNumber\":\"" + dm.getProductNumber() + "\","
            + "\"productName\":\"" + dm.getProductName() + "\","
            + "\"isv\":\"" + dm.getIsv() + "\","
            + "\"md5\":\"" + dm.getSecret() + "\","
            + "\"unzip\":\"" + isUnzip + "\","
            + "\"category\":\"" + dcUpgradeParam.getUpgradeModel().getIntValue() + "\","
            + "\"bigTablePack\":\"" + dcUpgradeParam.isBigTablePack() + "\","
            + "\"language\":\"" + dm.getLanguage() + "\","
            + "\"vercaption\":" + verCaption + "}";
    }

    /**
     * 解析升级反馈taskId并更新升级日志
     */
    public static void updateTaskId(long logId, String taskId, UpgradeState upgradeState, String msg){

        // Stores the task id returned by the deploy call in the record's "version" field, sets the
        // state and stamps "starttime" with the current time. getDmUpdateStartTime later reads
        // that stamp.
        LOGGER.info(String.format("update taskId...logId: %s", logId));

        // An empty task id means no task was started, so nothing is loaded or written.
        if (StringUtils.isEmpty(taskId)){
            return;
        }

        DynamicObject log = BusinessDataServiceHelper.loadSingle("mc_datacenter_update_log", "log,version,state,starttime",
            new QFilter[] {new QFilter("id", "=", logId)});
        // A missing log record is skipped silently instead of raising an error.
        if (Objects.isNull(log)) {
            return;
        }
        // 记录升级内容
        appendLog(log, msg);
        // 升级版本信息
        log.set("version", taskId);
        // 更新升级状态
        log.set("state", upgradeState.getEnumName());
        // 更新开始时间
        log.set("starttime", new Date());

        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 更新升级日志
     */
    public static void updateStatus(long logId, UpgradeState upgradeState, String msg) {

        // Writes the new state and appends the message. States listed in
        // UpgradeState.getFinishState also set finishtime and progress "100".
        LOGGER.info(String.format("update status to %s...logId: %s", upgradeState.getEnumName(), logId));

        final DynamicObject log = BusinessDataServiceHelper.loadSingle("mc_datacenter_update_log", "log,state,finishtime,progress,excutenumber",
            new QFilter[] {new QFilter("id", "=", logId)});
        if (Objects.isNull(log)) {
            return;
        }
        // 记录升级内容
        appendLog(log, msg);
        // 更新升级状态
        log.set("state", upgradeState.getEnumName());

        boolean finished = ArrayUtils.contains(UpgradeState.getFinishState(), upgradeState);
        if (finished) {
            // 结束时间
            log.set("finishtime", new Date());
            // 总进度
            log.set("progress", "100");
        }

        SaveServiceHelper.save(new DynamicObject[] {log});

        // Runs only for finished states and only after the save, passing the record's
        // "excutenumber" to UpdateService.updateDmProgress.
        if (finished) {
            UpdateService.updateDmProgress(log.getLong("excutenumber"));
        }
    }

    /**
     * 更新升级日志
     */
    public static void updateLog(long uplogId, String msg, String progress, long logId) {

        // Here uplogId selects the record, while logId is an execution log id kept in the "userid"
        // field.
        final DynamicObject log = BusinessDataServiceHelper.loadSingle("mc_datacenter_update_log", "log,progress,userid",
            new QFilter[] {new QFilter("id", "=", uplogId)});
        if (Objects.isNull(log)) {
            return;
        }
        // 记录升级内容
        appendLog(log, msg);
        // 更新进度
        if (StringUtils.isNotEmpty(progress)) {
            // An empty progress leaves the stored value unchanged, so a message-only update does
            // not reset progress.
            log.set("progress", progress);
        }

        long existLogId = log.getLong("userid");
        // Only the first non-zero logId is kept. With userid 0, a call with 55 stores 55, and a
        // later call with 77 leaves 55 in place.
        if (0L == existLogId && 0L != logId) {
            // 更新执行日志ID
            log.set("userid", logId);
        }

        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 追加升级日志
     */
    public static void appendLog(DynamicObject log, String appendStr) {
        // Changes only the in-memory object, so the caller must save it. A null log or empty text
        // is a no-op.
        if (Objects.isNull(log) || StringUtils.isEmpty(appendStr)) {
            return;
        }

        String exist = log.getString("log");

        // Keeps a single elapsed-time line by first deleting earlier lines that match the
        // "已耗时：<digits>s" pattern. For example "a\n当前升级已耗时：12s\n" plus "当前升级已耗时：15s" becomes
        // "a\n当前升级已耗时：15s\n".
        if (appendStr.contains("耗时")) {
            exist = exist.replaceAll("当前升级已耗时：\\d+s\n", "");
        }

        // A newline is added when missing, so each appended entry ends on its own line and the
        // next append starts fresh.
        if (!appendStr.endsWith("\n")) {
            appendStr += "\n";
        }

        log.set("log", exist + appendStr);
    }

    /**
     * 调用苍穹获取升级日志的函数
     */
    public static JSONObject getUpgradeStatus(String type, String taskid, String logid) {
        // Queries task status through the in-process dispatch using the caller's type and a nested
        // taskid/logid map. It never throws for these failures and returns a status map in every
        // case.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        // The anonymous HashMap subclass with an instance initializer just fills the two entries
        // inline.
        params.put("params", new HashMap<String, Object>() {
            {
                put("taskid", taskid);
                put("logid", logid);
            }
        });

        JSONObject res = new JSONObject();
        try {
            Map<String, Object> result =
                (Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC", new Object[] {params});
            LOGGER.info(String.format("upgrade DM content:%s", JSON.toJSONString(result)));
            if (Objects.isNull(result)) {
                throw new Exception("返回数据为空。");
            }

            JSONObject resp = new JSONObject(result);
            // The "success" value is cast to boolean, and false raises an Exception with the
            // server's message that the catch below turns into a status reply.
            if (!(boolean)resp.get("success")) {
                throw new Exception("返回异常信息:" + resp.get("message"));
            }

            // On success the "data" map is returned with taskid added, so callers can tell which
            // task the reply belongs to.
            res = new JSONObject(resp.getObject("data", Map.class));
            res.put("taskid", taskid);
        }
        catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String logs = "获取苍穹日志失败:" + e.getMessage() + "\n当前参数：" + new JSONObject(params).toJSONString();
            // Status "3" marks a failed query here, whereas the HTTP variant uses "-1". The log
            // text includes the request parameters to help locate the task.
            res.put("status", "3");
            res.put("logs", logs);
        }

        return res;
    }

    /**
     * 根据 taskid 获得日志
     */
    public static JSONObject getUpgradeStatus(String type, String mserviceUrl, String accessToken, String taskid,
        String logid, String tenantNumber) throws Exception {
        // HTTP variant of the status query, sent to the deploy path with the caller's type code.
        // Only the JSON value is URL-encoded.
        String params = "type=" + type + "&params=";
        String paramValue = "{\"taskid\":\"" + taskid + "\",\"logid\":\"" + logid + "\"}";
        String api = mserviceUrl + UPGRADE_API + params + URLEncoder.encode(paramValue, StandardCharsets.UTF_8.name());
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("accessToken", accessToken);
        headerMap.put("access_token", accessToken);
        headerMap.put("tenantAlias", tenantNumber);
        JSONObject res = new JSONObject();

        try {
            LOGGER.info(String.format("urlSb = %s", api));
            String json = HttpsHelper.get(api, headerMap);
            // Carriage returns and line feeds are removed so the response is logged on one line.
            LOGGER.info(String.format("urlResponse = %s", json.replaceAll("[\r\n]", StringUtils.getEmpty())));
            if (StringUtils.isEmpty(json)) {
                throw new Exception("返回数据为空。");
            }
            JSONObject resp = getJsonObject(json);
            if (Objects.isNull(resp)) {
                throw new Exception(String.format("返回数据转换JSON格式异常：%s", json));
            }

            // Any success value other than the text "true", or a missing one, is treated as an
            // error.
            String isSuccess = resp.getString("success");
            if (!"true".equals(isSuccess)) {
                throw new Exception(String.format("返回异常信息：%s", resp));
            }

            res = getJsonObject(resp.getString("data"));
            res.put("taskid", taskid);
        }
        catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(details);

            // Falls back to the full stack trace when the exception has no message, for example a
            // bare NullPointerException, so the "-1" status reply always carries some detail.
            final String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
            final String logs = "获取苍穹日志失败:" + msg + "\n当前API：" + api;
            res.put("status", "-1");
            res.put("logs", logs);
        }

        return res;
    }

    public static JSONObject getJsonObject(String json) {
        // Trims the text, then first tries it as an array and returns element 0. Any failure falls
        // through to parsing it as a single object, so "[{\"a\":1}]" and "{\"a\":1}" both yield
        // {"a":1}.
        json = json.trim();
        try{
            // 先按数组解析
            return JSONArray.parseArray(json).getJSONObject(0);
        } catch (Exception ignored){

        }

        // 否则按独立对象解析
        return JSONObject.parseObject(json);
    }

    /**
     * 获取升级信息
     */
    public static JSONObject getDCUpgradeConfigs(long tenantId, long dcId) {
        // Returns an empty JSONObject when the tenant has no number, no service URL can be found
        // or login fails. These cases are only logged, so callers must check for the keys.
        Long clusterId = null;
        String mserviceUrl = null;
        String tenantNumber = null;
        JSONObject res = new JSONObject();

        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants", "cluster,billno", new QFilter[] {new QFilter("id", "=", tenantId)});
        DynamicObject cluster = tenant.getDynamicObject("cluster");
        if (Objects.nonNull(cluster)) {
            clusterId = (Long)cluster.getPkValue();
            // For a blue-green cluster the URL comes from the green cluster, and only when BGUtils
            // reports a non-zero id; otherwise the URL stays null and the method returns empty.
            // The clusterId put into the result is still the tenant's own cluster.
            if (cluster.getBoolean("bgcluster")) {
                long greenClusterId = BGUtils.isExistGreenCluster(clusterId);
                if(greenClusterId != 0){
                    mserviceUrl = UpgradeUtil.getMserviceUrl(greenClusterId);
                }
            } else {
                mserviceUrl = UpgradeUtil.getMserviceUrl(clusterId);
            }
            tenantNumber = tenant.getString("billno");
        }

        if(StringUtils.isEmpty(tenantNumber)) {
            LOGGER.error(String.format("数据中心[%s]所属租户编码为空",dcId));
            return res;
        }

        if(StringUtils.isEmpty(mserviceUrl)) {
            LOGGER.error(String.format("数据中心[%s]未配置域名,请先配置租户-环境对应域名！", dcId));
            return res;
        }

        String accessToken = "";
        // Passes needRetry true, so login uses 6 attempts instead of HttpsHelper's default.
        try {
            accessToken = getAccessToken(mserviceUrl, tenantNumber, String.valueOf(dcId), true);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return res;
        }

        res.put("clusterId", clusterId);
        res.put("mserviceUrl", mserviceUrl);
        res.put("accessToken", accessToken);
        res.put("tenantNumber", tenantNumber);
        return res;
    }

    /**
     * Logs in by posting the account id and tenant alias to the login path, and returns
     * "data.access_token" from a reply whose "state" is "success". Every failure becomes a
     * KDException: a refused connection maps to ERROR_CONNECT, a connect timeout to
     * ERROR_CONNECT_TIMEOUT, any other IOException to 634, and everything else to 626.
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String accountId, boolean needRetry) {
        try {
            if (StringUtils.isEmpty(mserviceUrl) || StringUtils.isEmpty(tenantAlias) || StringUtils.isEmpty(accountId)) {
                throw new Exception("存在参数为空");
            }

            // 获取通信凭证
            String url = mserviceUrl + UPGRADE_LOGIN_API;
            // Only the tenant alias goes in a header here, because no token exists yet.
            String str = "{\"accountId\":\"" + accountId + "\",\"tenantid\":\"" + tenantAlias + "\"}";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("tenantAlias", tenantAlias);

            // 增加接口调用次数
            int retryTimes = needRetry? 6 : HttpsHelper.getRetryTimeDefault();
            // Uses HttpsHelper's default timeout. The retry count is 6 or HttpsHelper's default,
            // depending on needRetry.
            String responseJson = HttpsHelper.post(url, headers, str, HttpsHelper.getTimeoutDefault(), retryTimes);

            if (StringUtils.isEmpty(responseJson)) {
                throw new Exception("请求返回数据为空");
            }

            // 转换响应数据格式
            JSONObject json = JSONObject.parseObject(responseJson);
            String state = json.getString("state");

            if (!"success".equals(state)) {
                throw new Exception(String.format("请求返回错误[%s]", json.getString("errorMsg")));
            }

            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        }
        catch (ConnectException e) {
            String message = String.format("尝试连接服务地址%s失败，请检查集群服务地址填写是否正确。", mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT), message);
            throw new KDException(errorCode);
        }
        catch (ConnectTimeoutException e) {
            String message = String.format("服务地址%s连接超时，请检查集群服务地址是否填写正确。", mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT_TIMEOUT), message);
            throw new KDException(errorCode);
        }
        catch (IOException e) {
            String message = "获取升级凭证失败，请检查数据中心是否可用或修改数据中心信息后未进行发布。";
            ErrorCode errorCode = new ErrorCode(String.valueOf(634), message);
            throw new KDException(errorCode);
        }
        catch (Exception e) {
            // This clause also receives the validation and bad-state Exceptions thrown above,
            // which is why code 626 covers empty parameters, empty replies and refused logins.
            ErrorCode error =
                new ErrorCode(String.valueOf(626), String.format("获取苍穹token失败：%s(mserviceUrl=%s;tenantId=%s;accountId=%s)",
                    e.getMessage(), mserviceUrl, tenantAlias, accountId));
            throw new KDException(error, new Object[] {});
        }
    }

    /**
     * Performs one GET through an HttpsHelper-built client with default timeout and retry
     * settings. It returns a map with "traceId" (first header value, or empty) and "resp" (the
     * body). Errors from execute propagate to the caller.
     */
    private static Map<String, String> getUpgradeResp(String url, Map<String, String> headers) throws Exception {
        Map<String, String> res = new HashMap<String, String>();
        String traceId = "";
        String resp = "";

        HttpsHelper httpsHelper = new HttpsHelper(new HttpGet(url), HttpsHelper.getTimeoutDefault())
            .setHeaders(headers)
            .setRetryTimes(HttpsHelper.getRetryTimeDefault());
        // The client and the response are both closed by try-with-resources after the body is
        // read.
        try (CloseableHttpClient client = httpsHelper.createHttpClient()) {
            // 执行请求
            try (CloseableHttpResponse response = client.execute(httpsHelper.getHttpRequest())) {
                // 响应头部
                Header[] traceIdHeader = response.getHeaders("traceId");
                if (Objects.nonNull(traceIdHeader) && traceIdHeader.length > 0) {
                    traceId = traceIdHeader[0].getValue();
                }

                // 响应内容
                try (BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
                    // Lines are rejoined with the platform line separator. InputStreamReader
                    // without a charset decodes the body with the platform default.
                    resp = in.lines().collect(Collectors.joining(System.getProperty("line.separator")));
                }
                catch (Exception e) {
                    // A body read error is only logged, and "resp" stays empty. excuteUprade then
                    // reports that as empty data.
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }

                res.put("traceId", traceId);
                res.put("resp", resp);
            }
        }

        return res;
    }

    /**
     * Before-deploy hook. It shares the request builder with afterDCUpgrade and differs only in
     * the path.
     */
    public static String beforeDCUpgrade(String tenantAlias, String mserviceUrl, String accessToken, String pkName,
        String ver, String isv, String appGroup, boolean allAppGray) throws IOException {
        return getDCUpgradeResponse(tenantAlias, mserviceUrl, accessToken, pkName, ver, isv, BEFORE_DC_UPGRADE, appGroup, allAppGray);
    }

    public static String afterDCUpgrade(String tenantAlias, String mserviceUrl, String accessToken, String pkName,
        String ver, String isv, String appGroup, boolean allAppGray) throws IOException {
        return getDCUpgradeResponse(tenantAlias, mserviceUrl, accessToken, pkName, ver, isv, AFTER_DC_UPGRADE, appGroup, allAppGray);
    }

    /**
     * 调用beforedeploy/afterdeploy接口
     */
    private static String getDCUpgradeResponse(String tenantAlias, String mserviceUrl, String accessToken,
        String pkName, String ver, String isv, String api, String appGroup, boolean allAppGray) throws IOException {
        // Both hooks always use type "u". The "appGroup" and "allAppGray" fields are sent only
        // when appGroup is non-empty, so allAppGray is ignored without a group and is otherwise
        // sent as the string "true" or "false".
        String url = mserviceUrl + api + "type=u&params=";
        String params = "{\"pkName\":\"" + pkName + "\","
            + "\"ver\":\"" + ver + "\","
            + "\"isv\":\"" + isv + "\"}";

        if (StringUtils.isNotEmpty(appGroup)) {
            params = "{\"pkName\":\"" + pkName + "\","
                + "\"ver\":\"" + ver + "\","
                + "\"isv\":\"" + isv + "\","
                + "\"appGroup\":\"" + appGroup + "\","
                + "\"allAppGray\":\"" + allAppGray + "\"}";
        }

        Map<String, String> headers = getMserviceHeaders(accessToken, tenantAlias);
        String encode = URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        LOGGER.info(String.format("调用接口:%s", url + encode));
        // Unlike most calls here, this goes through HttpClientUtils with explicit values 5000 and
        // 10000 instead of HttpsHelper.
        return HttpClientUtils.get(url + encode, headers, null, 5000, 10000);
    }

    /**
     * 获取beforedeploy的日志
     */
    public static String getBeforeDcUpgradeLog(String tenantAlias, String mserviceUrl, String accessToken,
        String taskId, Long logId) throws Exception {
        // Fetches the hook's log by calling the same path as the hook, but with type "s" and the
        // task id.
        return getDCUpgradeLog(tenantAlias, mserviceUrl, BEFORE_DC_UPGRADE, accessToken, taskId, logId);
    }

    /**
     * 获取afterdeploy的日志
     */
    public static String getAfterDcUpgradeLog(String tenantAlias, String mserviceUrl, String accessToken,
        String taskId, Long logId) throws Exception {
        return getDCUpgradeLog(tenantAlias, mserviceUrl, AFTER_DC_UPGRADE, accessToken, taskId, logId);
    }

    private static String getDCUpgradeLog(String tenantAlias, String mserviceUrl, String api, String accessToken,
        String taskId, Long logId) throws Exception {
        Map<String, String> headers = getMserviceHeaders(accessToken, tenantAlias);
        // Type "s" asks the hook path for logs. A null logId is concatenated as the text "null".
        String url = mserviceUrl + api + "type=s&params=";
        String params = "{\"taskid\": \"" + taskId + "\","
            + "\"logid\":\"" + logId + "\"}";
        String encode = URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        LOGGER.info(String.format("调用接口:%s", url + encode));
        return HttpsHelper.get(url + encode, headers);
    }

    /**
     * 调用olap update dataSource接口
     */
    public static String updateOlap(String mserviceUrl, String tenantAlias, String accessToken, String jsonData)
            throws IOException {
        // Posts the caller's JSON unchanged to the general OLAP data-source path with both token
        // headers.
        return postMservcieAPI(mserviceUrl, UPDATE_OLAP_SOURCE, accessToken, tenantAlias, jsonData);
    }

    /**
     * 调用预算olap update dataSource接口
     */
    public static String updateOlapBudget(String mserviceUrl, String tenantAlias, String accessToken, String jsonData)
            throws IOException {
        // Same request as updateOlap, but sent to the budget OLAP path.
        return postMservcieAPI(mserviceUrl, UPDATE_OLAP_BUDGET_SOURCE, accessToken, tenantAlias, jsonData);
    }

    /**
     * 请求灰度发布
     */
    public static String releaseGray(String mserviceUrl, String accessToken, String tenantAlias, String appGroup)
            throws Exception {
        // 5 * 60 * 1000 = 300000 ms, a five-minute timeout passed to HttpsHelper.get while the
        // release call runs.
        int timeout = 5 * 60 * 1000;

        String params = "{\"appGroup\":\"" + appGroup + "\"}";
        String encodeParam = "type=releaseGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        Map<String, String> headers = getMserviceHeaders(accessToken, tenantAlias);
        String url = mserviceUrl + UPGRADE_API + encodeParam;

        return HttpsHelper.get(url, headers, timeout);
    }

    /**
     * 请求灰度发布
     */
    public static String asyncReleaseGray(GrayResultPollingParam pollingParam) throws Exception {
        // Builds the same releaseGray request as releaseGray from the polling parameters, but
        // calls the HttpsHelper.get overload without a timeout.
        String params = "{\"appGroup\":\"" + pollingParam.getAppGroup() + "\"}";
        String encodeParam = "type=releaseGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        Map<String, String> headers = getMserviceHeaders(pollingParam.getAccessToken(), pollingParam.getTenantAlias());
        String url = pollingParam.getMserviceUrl() + UPGRADE_API + encodeParam;

        return HttpsHelper.get(url, headers);
    }

    /**
     * 请求停止灰度
     */
    public static String stopGray(String mserviceUrl, String accessToken, String tenantAlias, String appGroup)
            throws Exception {
        // Same five-minute value as releaseGray, here applied to the stopGray request.
        int timeout = 5 * 60 * 1000;

        String params = "{\"appGroup\":\"" + appGroup + "\"}";
        String encodeParam = "type=stopGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        Map<String, String> headers = getMserviceHeaders(accessToken, tenantAlias);
        String url = mserviceUrl + UPGRADE_API + encodeParam;

        return HttpsHelper.get(url, headers, timeout);
    }

    /**
     * 请求停止灰度
     */
    public static String asyncStopGray(GrayResultPollingParam pollingParam) throws Exception {
        // Builds the stopGray request from the polling parameters and uses HttpsHelper's default
        // timeout overload.
        String params = "{\"appGroup\":\"" + pollingParam.getAppGroup() + "\"}";
        String encodeParam = "type=stopGray&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8.name());
        Map<String, String> headers = getMserviceHeaders(pollingParam.getAccessToken(), pollingParam.getTenantAlias());
        String url = pollingParam.getMserviceUrl() + UPGRADE_API + encodeParam;

        return HttpsHelper.get(url, headers);
    }

    /**
     * 灰度发布状态查询
     */
    public static String getGrayStatus(GrayResultPollingParam pollingParam) throws Exception {
        // Type "p" requests the gray task's status. getGrayStatusLog uses "s" for its log, and
        // both share one request builder.
        return getGrayStatus(pollingParam, "p");
    }

    /**
     * 灰度发布日志查询
     */
    public static String getGrayStatusLog(GrayResultPollingParam pollingParam) throws Exception {
        return getGrayStatus(pollingParam, "s");
    }

    private static String getGrayStatus(GrayResultPollingParam pollingParam, String type) throws Exception {
        // Both status and log requests send the same taskid/logid JSON to the deploy path. Only
        // the type code differs.
        String params = String.format("{\"taskid\":\"%s\", \"logid\":\"%s\"}", pollingParam.getTaskId(), pollingParam.getLogId());
        String encodeParam = String.format("type=%s&params=%s", type,
                URLEncoder.encode(params, StandardCharsets.UTF_8.name()));
        Map<String, String> headers = getMserviceHeaders(pollingParam.getAccessToken(), pollingParam.getTenantAlias());
        String url = pollingParam.getMserviceUrl() + UPGRADE_API + encodeParam;

        return HttpsHelper.get(url, headers);
    }

    /**
     * 删除灰度应用
     */
    public static String deleteGrayApp(String mserviceUrl, String accessToken, String tenantAlias, String appIds,
        String appGroup) throws IOException {
        // The body is serialized by fastjson, so appIds and appGroup are escaped as JSON strings.
        Map<String, String> body = new HashMap<>();
        body.put("appIds", appIds);
        body.put("appGroup", appGroup);
        return postMservcieAPI(mserviceUrl, DELETE_GRAY_APP, accessToken, tenantAlias, JSON.toJSONString(body));
    }

    private static String postMservcieAPI(String mserviceUrl, String api, String accessToken, String tenantAlias, String body) throws IOException {
        // Shared POST helper that sends both token headers with the tenant alias. IOExceptions
        // propagate to the caller.
        Map<String, String> headers = getMserviceHeaders(accessToken, tenantAlias);
        String url = mserviceUrl + api;
        return HttpClientUtils.postjson(url, headers, body);
    }

    /**
     * 获取dm升级的开始时间
     */
    public static long getDmUpdateStartTime(long id) {
        // Read-only query for the record's start time in epoch milliseconds.
        DynamicObject data =
            QueryServiceHelper.queryOne("mc_datacenter_update_log", "id,starttime", new QFilter[] {new QFilter("id", "=", id)});
        // A missing record or an unset starttime yields the current time, so an elapsed time
        // computed against now starts at about zero.
        if (Objects.isNull(data)) {
            return System.currentTimeMillis();
        }

        // 开始时间尚未记录时取当前时间
        if (Objects.isNull(data.get("starttime"))) {
            return System.currentTimeMillis();
        }

        Date startTime = data.getDate("starttime");
        return startTime.getTime();
    }
}
