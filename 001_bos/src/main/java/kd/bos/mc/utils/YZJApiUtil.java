/*
 * Calls a remote HTTP API at a given host and turns its JSON reply into a value object. getYzj
 * posts the data either as a JSON body or as a plain post and logs both request and response. It
 * reduces every outcome to either the reply's data field or a KDException. createYzjCompany calls
 * it on the create-company endpoint and copies eid and key into a YzjCompany.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 云之家API Util
 */
public class YZJApiUtil {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(YZJApiUtil.class);

    private static Object getYzj(String yzjhost, String api, boolean appJson, Map<String, String> header,
        Map<String, Object> data) throws KDException {
        try {
            String url = yzjhost + api;
            LOGGER.info(
                String.format("调用云之家的URL请求= %s ,appJson=%s,参数为= %s,", url, appJson, data != null ? data.toString() : ""));
            String resp;
            if (appJson) {
                resp = HttpClientUtils.postAppJson(url, header, data);
            } else {
                resp = HttpClientUtils.post(url, header, data);
            }
            LOGGER.info(String.format("调用云之家数据：%s", resp));

            // An empty or null body is a failure with code 605 that names the URL and parameters.
            if (StringUtils.isEmpty(resp)) {
                ErrorCode error =
                    new ErrorCode(String.valueOf(605),
                        String.format("调用云之家失败,无有效数据。URL:%s，参数:%s", url, data == null ? "" : data.toString()));
                throw new KDException(error);
            }
            Map<String, Object> map = (Map)JSONUtils.cast(resp, HashMap.class, true);

            // Only an explicit Boolean false fails the call; a missing success field, or a
            // non-Boolean value such as the string "false", counts as success and the data field
            // is returned.
            if (map.get("success") != null && map.get("success") instanceof Boolean && !((Boolean)map.get("success"))) {
                ErrorCode error = new ErrorCode(String.valueOf(605),
                    String.format("调用云之家数据失败,原因:%s", map.get("error")));
                throw new KDException(error);
            }
            return map.get("data");
        } catch (KDException ex) {
            // Rethrown unchanged so the 605 errors above are not wrapped again by the generic
            // handler below, which logs the trace and reports code 1 with the api path.
            throw ex;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(e, new ErrorCode("1", "失败"), String.format("api=%s", api));
        }
    }

    public static YzjCompany createYzjCompany(String yzjhostUrl, Map<String, Object> data) {
        YzjCompany yzjCompany = null;
        Object obj = getYzj(yzjhostUrl, "/openaccess/input/createCompany", true, null, data);
        // A reply without data yields null rather than an empty company; present values are cast
        // to String, so a non-string eid or key throws ClassCastException here.
        if (obj != null) {
            Map<String, Object> map = (Map)obj;
            yzjCompany = new YzjCompany();
            if (map.get("eid") != null) {
                yzjCompany.setEid((String)map.get("eid"));
            }
            if (map.get("key") != null) {
                yzjCompany.setKeyFile((String)map.get("key"));
            }
        }
        return yzjCompany;
    }
}
