/*
 * Base for gray operations that run asynchronously on each data center and are polled for a
 * result. The constructor first builds one polling parameter per data center id, with service URL,
 * tenant alias and access token. It then records how many there are and only then calls the
 * subclass initialize(). Subclasses supply initialize() and doPoll(); getTaskId extracts the task
 * id from a start reply, and GrayStatus maps numeric status codes.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.pojo.GrayResultPollingParam;
import kd.bos.mc.utils.MserviceApiUtil;

import org.slf4j.Logger;

public abstract class AsyncGrayInvoker<R> {
    private static final Logger logger = LoggerBuilder.gotLogger(AsyncGrayInvoker.class);

    protected long envId;
    protected String appGroup;
    protected List<String> dcIds;
    private int taskSize;
    protected List<GrayResultPollingParam> pollingParams;

    public AsyncGrayInvoker(long envId, String appGroup, List<String> dcIds) {
        this.envId = envId;
        this.appGroup = appGroup;
        this.dcIds = dcIds;
        // Polling parameters exist before initialize() runs, so subclasses may use them there;
        // fields that subclasses assign in their own constructors are not yet set at that point.
        this.pollingParams = transToPollingParams();
        // Equals the number of data center ids, e.g. three ids give a task size of three.
        this.taskSize = pollingParams.size();
        initialize();
    }

    private List<GrayResultPollingParam> transToPollingParams() {
        List<GrayResultPollingParam> res = new LinkedList<>();
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        for (String accountId : dcIds) {
            // Each id must parse as a long; a token is fetched per data center, so a failure for
            // any id aborts construction.
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            res.add(new GrayResultPollingParam(mserviceUrl, tenantAlias, accountId, accessToken, appGroup));
        }
        return res;
    }

    protected abstract void initialize();

    protected abstract R doPoll();

    public String getTaskId(String response) {
        try {
            JSONObject object = JSONObject.parseObject(response);
            // A reply with success false is logged and rethrown as a KDException by the catch; a
            // missing success field fails on unboxing and ends the same way.
            if(!object.getBoolean("success")){
                logger.error("response not success, response:{}", response);
                throw new RuntimeException("response not success");
            }
            JSONObject data = object.getJSONObject("data");
            return data.getString("taskid");
        } catch (Exception e) {
            logger.error("parse async gray operation response error , response is: {}", response, e);
            // Any parse or content failure reaches callers as this single exception type with the
            // cause text appended.
            throw new KDException(new ErrorCode(String.valueOf(609), "parse async gray operation response error," + e.getMessage()));
        }
    }

    public int getTaskSize() {
        return taskSize;
    }


    public enum GrayStatus{
        /** 状态码定义 */
        FAILED(0),
        SUCCESS(1),
        EXECUTING(2),
        ERROR(-1);

        private int code;

        GrayStatus(int code) {
            this.code = code;
        }

        /**
         * Scans the constants by code; a code with no match, e.g. 3, returns ERROR rather than
         * null.
         */
        public static GrayStatus getGrayStatus(int code){
            for (GrayStatus value : values()) {
                if(value.code == code){
                    return value;
                }
            }
            return ERROR;
        }
    }
}
