/*
 * Client for a monitor service's HTTP API, holding its base URL, credentials and retry settings.
 * Both constructors end in initialize, which makes the URL end in a slash and encodes the
 * password, so endpoint URLs are built by plain concatenation. Every request body starts from
 * getBodyWithAuth, which wraps the cached credential map under the key auth. Responses are parsed
 * as JSON and checked through MonitorStatus or the shared MonitorResponseDeserializer, and other
 * failures are rewrapped as MonitorInvocationException.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class Monitor {

    /**
     * Fallbacks for absent interval or retrytimes keys; this class only stores and exposes the
     * retry values and does not retry any call itself.
     */
    public static final int DEFAULT_INTERVAL = 10;
    public static final int DEFAULT_RETRY_TIMES = 10;

    private String url;
    private final String userName;
    private String password;
    private int retryInterval = DEFAULT_INTERVAL;
    private int retryTimes = DEFAULT_RETRY_TIMES;
    private Map<String, String> auth;

    public Monitor(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.initialize();
    }

    /**
     * Reads the keys url, username, pass, interval and retrytimes; url must be present because
     * initialize calls endsWith on it.
     */
    public Monitor(JSONObject confObj) {
        Objects.requireNonNull(confObj);

        this.url = confObj.getString("url");
        this.userName = confObj.getString("username");
        this.password = confObj.getString("pass");
        Integer interval = confObj.getInteger("interval");
        this.retryInterval = interval != null ? interval : DEFAULT_INTERVAL;
        Integer times = confObj.getInteger("retrytimes");
        this.retryTimes = times != null ? times : DEFAULT_RETRY_TIMES;

        this.initialize();
    }

    /**
     * Must run after the fields are set. A base of abc becomes abc/, so urlGetServiceList yields
     * abc/external/getServiceList/. The password goes through Encrypters.encode only when
     * Encrypters.isEncrypted says it is not already encoded, so an encoded value is kept as is.
     */
    private void initialize() {
        if (!this.url.endsWith("/")) {
            this.url = this.url + "/";
        }
        if (!Encrypters.isEncrypted(this.password)) {
            this.password = Encrypters.encode(password);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Builds the username and password map once and reuses it on later calls; Guava's ImmutableMap
     * rejects null values, so both credentials must be non-null by the first call.
     */
    public Map<String, String> getAuth() {
        if (this.auth != null) {
            return this.auth;
        }
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("username", userName);
        builder.put("password", password);
        this.auth = builder.build();
        return this.auth;
    }

    private static final Logger logger = LoggerBuilder.getLogger(Monitor.class);

    public static final String COMMAND_GET_SERVICE_LIST = "external/getServiceList/";
    public static final String COMMAND_SCROLL_RESTART = "external/scrollRestart/";


    /**
     * Property names requested from the service list; they are joined into REQUIRED_PROPERTIES and
     * read back from each InstanceInfo's properties map.
     */
    public static final String APPSTORE_URL = "APPSTORE_URL";
    public static final String APP_SPLIT = "appSplit";
    public static final String APP_IDS = "appIds";

    /**
     * app["BOSLIBS"] = BOS_LIBS
     */
    public static final String BOS_LIBS = "BOSLIBS";
    public static final String BIZ_LIBS = "BIZLIBS";
    public static final String TRD_LIBS = "TRDLIBS";
    public static final String CUS_LIBS = "CUSLIBS";

    public static final String RUNNING_INSIDE_CONTAINER = "isRunningInsideContainer";

    public String urlGetServiceList() {
        return this.url + COMMAND_GET_SERVICE_LIST;
    }

    public String urlScrollRestart() {
        return this.url + COMMAND_SCROLL_RESTART;
    }

    /**
     * Returns a fresh mutable map on every call so each request can add its own keys, such as
     * properties or scrollRestartForm, without touching other requests.
     */
    public Map<String, Object> getBodyWithAuth() {
        Map<String, Object> body = new HashMap<>();
        body.put("auth", getAuth());
        return body;
    }

    /**
     * 测试 monitor 是否可连通
     *
     * @throws Exception 错误信息
     */
    public void isConnectable() throws Exception {
        // Returns normally only when the service-list endpoint answers with status true and code
        // 200. A bad status throws with the MonitorStatus description, a JSON parse error gets its
        // own message, and any other failure is logged with the URL, user name and raw response,
        // then wrapped.
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(this.urlGetServiceList(), null, JSON.toJSONString(this.getBodyWithAuth()));
            JSONObject object = JSON.parseObject(response);
            if (!MonitorStatus.success(object)) {
                MonitorStatus status = MonitorStatus.parse(object);
                logger.error("response status error. response is {}.", response);
                throw new MonitorInvocationException("monitor返回状态信息异常，" + status.desc);
            }
        } catch (JSONException je) {
            logger.error("解析返回信息异常", je);
            throw new MonitorInvocationException("解析返回信息异常，" + je.getMessage());
        } catch (Exception e) {
            // The status exception thrown inside the try lands in this handler too, so it is
            // rethrown unchanged rather than wrapped twice.
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            logger.error("try connect error. url is {}, username is {}, response is {}", url, userName, response, e);
            throw new MonitorInvocationException("测试连接异常，" + e.getMessage());
        }
    }

    /**
     * 查询服务的请求参数 properties
     */
    public static final String REQUIRED_PROPERTIES = String.join(
            ",",
            APPSTORE_URL,
            APP_SPLIT,
            APP_IDS,
            RUNNING_INSIDE_CONTAINER,
            BOS_LIBS,
            BIZ_LIBS,
            TRD_LIBS,
            CUS_LIBS
    );

    /**
     * 反序列化器
     */
    MonitorResponseDeserializer deserializer = MonitorResponseDeserializer.getInstance();

    /**
     * Requests only the isRunningInsideContainer property and reads it from the first instance; an
     * empty list, a missing property or any exception, including a failed request, gives false
     * instead of propagating.
     */
    public boolean isRunningInsideContainer() {
        try {
            List<InstanceInfo> serviceList = this.getServiceList(RUNNING_INSIDE_CONTAINER);
            if (serviceList == null || serviceList.isEmpty()) {
                return false;
            }
            InstanceInfo instanceInfo = serviceList.get(0);
            Map<String, String> properties = instanceInfo.getProperties();
            String value = properties.getOrDefault(RUNNING_INSIDE_CONTAINER, "false");
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            logger.error("get prop isRunningInsideContainer failure.", e);
            return false;
        }
    }

    /**
     * 获取集群中应用的描述信息
     *
     * @return 响应结果中的数据，即 serviceInfoList
     */
    public List<InstanceInfo> getServiceList() throws Exception {
        return getServiceList(null);
    }

    /**
     * requiredProperties is a comma-separated list of names sent under the key properties.
     * checkStatus and the deserializer throw MonitorInvocationException for a bad status or an
     * empty serviceInfoList, so a returned list is never empty; other errors are wrapped with the
     * URL and the raw response text.
     */
    public List<InstanceInfo> getServiceList(String requiredProperties) throws Exception {
        String url = this.urlGetServiceList();
        Map<String, Object> body = this.getBodyWithAuth();
        if (StringUtils.isNotEmpty(requiredProperties)) {
            body.put("properties", requiredProperties);
        }
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(url, null, JSON.toJSONString(body));
            JSONObject object = JSON.parseObject(response);
            deserializer.checkStatus(object);
            return deserializer.deserialize(object);
        } catch (Exception e) {
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            throw new MonitorInvocationException(String.format("接口：%s调用异常，返回值%s", url, response), e);
        }
    }

    /**
     * 重启指定的 app
     *
     * @param selectApps 待重启的应用服务名，即 app_id
     */
    public void scrollRestart(Set<String> selectApps) throws Exception {
        // Only the response status is checked and no data is read, so returning normally means the
        // endpoint accepted the restart request.
        String url = this.urlScrollRestart();
        Map<String, Object> body = this.getBodyWithAuth();
        body.put("scrollRestartForm", this.getScrollRestartForm(selectApps));
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(url, null, JSON.toJSONString(body));
            JSONObject object = JSON.parseObject(response);
            deserializer.checkStatus(object);
        } catch (Exception e) {
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            throw new MonitorInvocationException(String.format("接口：%s调用异常，返回值%s", url, response), e);
        }
    }

    /**
     * 加载手动重启实例所需参数
     */
    private Map<String, Object> getScrollRestartForm(Set<String> selectApps) {
        // restartType and parallelType are sent as fixed string values; selectApps is serialised
        // as a JSON array of app ids.
        Map<String, Object> result = new HashMap<>();
        result.put("restartType", "0");
        result.put("parallelType", "2");
        result.put("selectAppNames", selectApps);
        return result;
    }

    /**
     * Pairs each library property name with its directory under the app store URL;
     * MonitorRestartHelper.contains walks these in declaration order.
     */
    enum Library {
        BOS_LIBS(Monitor.BOS_LIBS, "bos"),
        BIZ_LIBS(Monitor.BIZ_LIBS, "biz"),
        TRD_LIBS(Monitor.TRD_LIBS, "trd"),
        CUS_LIBS(Monitor.CUS_LIBS, "cus");

        final String prop;
        final String mapDir;

        Library(String prop, String mapDir) {
            this.prop = prop;
            this.mapDir = mapDir;
        }
    }
}
