/*
 * Wraps records in the envelope the data collection endpoint expects and posts them as JSON. A
 * caller creates one instance per target table, calls setRequestBody with the serialised records,
 * then calls send with the endpoint URL; send refuses to run before a body exists. A response
 * whose errcode is present and not 0 becomes an exception carrying the response's description.
 */
package kd.bos.mc.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 发送data数据的基类
 */
public class DataOne {

    /**
     * 日志类型
     */
    private String logType;
    /**
     * dbname
     */
    private String dbName;
    /**
     * 表名
     */
    private String tableName;

    private JSONObject requestBody;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DataOne.class);

    /**
     * Rejects a null or empty table name; the log type and database name are the same for every
     * instance.
     */
    public DataOne(String tableName) throws Exception {
        if (StringUtils.isEmpty(tableName)) {
            throw new Exception("表名为空，请检查");
        }

        this.logType = "kdcloud_cosmic_model";
        this.dbName = "kdcloud_cosmic";
        this.tableName = tableName;
    }

    public JSONObject getRequestBody() {
        return requestBody;
    }

    /**
     * 设置数据内容。
     *
     * @param values 每条数据的keyvalue值
     */
    public void setRequestBody(String... values) {
        // Each call replaces any earlier body. Every value becomes one entry carrying the same log
        // type, database, table and a shared creation time. For example, two values give a data
        // array of two messages with identical ctime, and no values give an empty array.
        JSONObject res = new JSONObject();
        res.put("logtype", logType);
        JSONArray list = new JSONArray();
        long currentTime = new Date().getTime();
        for (String value : values) {
            JSONObject data = new JSONObject();
            data.put("logtype", logType);
            JSONObject msg = new JSONObject();
            msg.put("dbname", dbName);
            msg.put("tablename", tableName);
            msg.put("ctime", String.valueOf(currentTime));
            msg.put("keyvalue", value);
            data.put("message", msg);
            list.add(data);
        }
        res.put("data", list);

        requestBody = res;
    }

    public void send(String api) throws Exception {
        if (Objects.isNull(requestBody)) {
            throw new Exception("Request body not found, setRequestBody before sending.");
        }

        LOGGER.info(String.format("Uploading to DATA1：%s", requestBody.toJSONString()));
        int dataApiTimeout = DataApiService.DATA_API_TIMEOUT;
        String resp = HttpClientUtils.postjson(api, null, requestBody.toJSONString(),
                dataApiTimeout, dataApiTimeout);
        // Line breaks are stripped so the response is logged on one line.
        LOGGER.info(String.format("Uploaded to DATA1：%s", resp.replaceAll("[\r\n]", "")));

        JSONObject json = JSONObject.parseObject(resp);
        Object code = json.get("errcode");
        // 0表示成功，其他表示失败
        if (Objects.nonNull(code) && !code.equals(0)) {
            throw new Exception("Get errors from response:" + json.get("description"));
        }
    }
}
