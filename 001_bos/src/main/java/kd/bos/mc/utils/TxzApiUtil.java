/*
 * Fetches license data from a remote license service over HTTPS GET and turns the replies into
 * lists of maps with a "content" key, or into a raw info object. Each public download method
 * builds its URL from a LicenseSource or Tenant plus client credentials, calls HttpsHelper with
 * the timeout from getTimeout, and checks the reply with getRespJson or getIsvRespJson. The two
 * checkers differ: the main service reports success as errcode 0, while the ISV service reports
 * success as code 200. Both throw an Exception carrying the server's description, so callers see
 * failures only as exceptions. downloadLicenses must run its build, progress and download calls in
 * that order, since the progress call needs the job id from the build call.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.LicenseCacheImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class TxzApiUtil {
    /**
     * Query key for the product instance; downloadLicenseInfoIsv also copies the ISV reply's
     * productInstanceCode under this key so callers can read both kinds of reply the same way.
     */
    public static final String PARAM_PRODUCT_CODE = "prod_inst_code";
    // 制作产品实例许可，GET 请求，参数：prod_inst_code 产品实例
    private static final String LICENSE_BUILD_ALL = "/kdproduct/prod_env/license/build";
    // 查询是否制作完成，GET 请求，参数：prod_inst_code 产品实例, job_id 任务id
    private static final String LICENSE_PROCESS_ALL = "/kdproduct/prod_env/license/build_process";
    // 下载该产品实例对应的许可，GET 请求，参数：prod_inst_code 产品实例
    private static final String LICENSE_DOWNLOAD_ALL = "/kdproduct/prod_env/license/download";
    // 查询许可信息，GET 请求，参数：sn 产品序列号
    private static final String LICENSE_SN = "/kdproduct/check/product/sn";
    // 查询许可信息，GET 请求，参数：sn 产品序列号, cd_key
    private static final String LICENSE_SN_CD_KEY = "/kdproduct/inst/info";
    // ISV产品SN查询产品实例编码，GET 请求，参数：productSN 产品序列号
    private static final String LICENSE_ISV_CODE = "/license/getproductinstancecode";
    // 请求开发许可，GET 请求，参数：productInstanceCode 产品实例 softwareCode 软件标识
    private static final String LICENSE_ISV_DOWNLOAD = "/license/devlicense";

    /**
     * Upper bound on progress queries in downloadLicenses; after this many, downloading starts
     * even if the build is unfinished.
     */
    private static final int LICENSE_RETRY_TIMES = 10;

    private static final String ERR_CODE = "errcode";
    private static final String DESC_CN = "description_cn";
    private static final String DESC = "description";

    private static final int ERR_CODE_SUCCESS = 0;
    /**
     * Error code that getRespJson turns into a "not activated on the cloud platform" message
     * instead of the plain description.
     */
    private static final int ERR_CODE_SN_NOT_FOUND = 4064;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(TxzApiUtil.class);

    public static List<Map<String, Object>> downloadLicenses(LicenseSource ls, String code) throws Exception {
        String api = ls.getApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception("许可服务器地址为空，请确认许可来源。");
        }

        // The same credential and instance query string is reused for the build, progress and
        // download calls; the progress call appends job_id to it.
        String params = "?client_id=${clientId}&client_secret=${clientSecret}&prod_inst_code=${productInstanceId}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret())
                .replace("${productInstanceId}", code);
        int timeout = getTimeout();

        String url = api + LICENSE_BUILD_ALL;
        LOGGER.info(String.format("从%s制作许可，当前API：%s", ls.getDescription(), url));
        JSONObject res = getRespJson(HttpsHelper.get(url + params, timeout));
        // A reply without a data object, or with a data object but no job_id, is treated as a
        // failed build, because the progress query cannot run without the id.
        if (Objects.isNull(res.get("data"))) {
            throw new Exception("制作许可未返回任务ID");
        }
        String jobIds = res.getJSONObject("data").getString("job_id");
        if (StringUtils.isEmpty(jobIds)) {
            throw new Exception("制作许可未返回任务ID");
        }

        url = api + LICENSE_PROCESS_ALL;
        LOGGER.info(String.format("从%s查询制作许可进度，当前API：%s", ls.getDescription(), url));
        int retryTimes = 0;
        // Polls once per second until status is 2. If status never reaches 2, the 10th query
        // raises retryTimes to 10 and breaks before sleeping, so there are 10 queries and 9
        // one-second waits in total.
        while (true) {
            res = getRespJson(HttpsHelper.get(url + params + "&job_id=" + jobIds, timeout));
            JSONObject data = res.getJSONObject("data");
            int status = data.getIntValue("status");
            if (status == 2) {
                // 制作完成
                break;
            }
            if (++retryTimes >= LICENSE_RETRY_TIMES) {
                LOGGER.info(String.format("查询许可制作进度已超过限制次数(%s次)，即将开始下载", LICENSE_RETRY_TIMES));
                break;
            }
            Thread.sleep(1000);
        }

        url = api + LICENSE_DOWNLOAD_ALL;
        LOGGER.info(String.format("从%s下载许可，当前API：%s", ls.getDescription(), url));
        // The download reply's data must be an array of objects; each one becomes a map with
        // "content" and "code" via getLicenseInfo.
        JSONObject json = getRespJson(HttpsHelper.get(url + params, timeout));
        List<Map<String, Object>> licList = new ArrayList<>();
        JSONArray licenses = json.getJSONArray("data");
        for (Object o : licenses) {
            licList.add(getLicenseInfo((JSONObject) o));
        }
        return licList;
    }

    /**
     * Unlike the other downloads, the tenant's license source API is a full URL template whose
     * ${tenantId}, ${softwareCode} and ${productInstanceCode} placeholders are filled from the
     * tenant, with no client credentials added.
     */
    public static List<Map<String, Object>> downloadLicenseCache(Tenant tenant) throws Exception {
        String url = tenant.getLicenseSource().getApi();
        if (StringUtils.isEmpty(url)) {
            throw new Exception("许可服务器地址为空，请确认许可来源。");
        }

        int timeout = getTimeout();

        url = url.replace("${tenantId}", tenant.getBillNo())
                 .replace("${softwareCode}", tenant.getSignature())
                 .replace("${productInstanceCode}", tenant.getProdnstCode());
        LOGGER.info(String.format("准备从%s下载许可，当前API：%s", tenant.getLicenseSource().getDescription(), url));
        String resp = HttpsHelper.get(url, timeout);
        LOGGER.info(String.format("下载许可返回数据：%s", resp));
        if (StringUtils.isEmpty(resp)) {
            throw new Exception("下载许可文件内容为空。");
        }
        List<String> res = new ArrayList<>();
        try {
            JSONObject info = JSONObject.parseObject(resp);
            Object data = info.get("data");
            if (Objects.isNull(data)) {
                throw new Exception(String.format("下载许可失败：%s", info.get(DESC)));
            } else if (data instanceof JSONArray) {
                for (Object licStr : ((JSONArray) data)) {
                    res.add(licStr.toString());
                }
            } else {
                res.add(data.toString());
            }
        } catch (JSONException e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new Exception(String.format("许可数据转换异常：“%s”", resp));
        }

        List<Map<String, Object>> rs = new ArrayList<>(res.size());
        for (String re : res) {
            // Each license string is decrypted by LicenseCacheImpl into zero or more entries. Each
            // entry gives one result map, using its "license" field or, if that key is absent, the
            // whole undecrypted string.
            List<JSONObject> licenses = new LicenseCacheImpl(re).getDecryptedData();
            for (JSONObject lic : licenses) {
                Map<String, Object> info = new HashMap<>();
                String content = (String) lic.getOrDefault("license", re);
                info.put("content", content);
                rs.add(info);
            }
        }
        return rs;
    }

    /**
     * Asks the ISV service for a development license for one instance and software code, and
     * returns a one-element list whose map holds only "content", the reply's data as a string,
     * with no "code" key.
     */
    public static List<Map<String, Object>> downloadLicenseDEV(LicenseSource ls, String code, String softwareCode) throws Exception {
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception("许可服务器地址为空，请确认许可来源。");
        }
        api += LICENSE_ISV_DOWNLOAD;

        String params = "?client_id=${clientId}&client_secret=${clientSecret}&productInstanceCode=${productInstanceId}&softwareCode=${softwareCode}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret())
                .replace("${productInstanceId}", code)
                .replace("${softwareCode}", softwareCode);

        String url = api + params;

        int timeout = getTimeout();

        // Only the base API path is logged here; the query string with the client secret is left
        // out.
        LOGGER.info(String.format("准备从%s下载许可，当前API：%s", ls.getDescription(), api));
        String resp = HttpsHelper.get(url, timeout);
        LOGGER.info(String.format("下载许可返回数据：%s", resp));
        JSONObject json = getIsvRespJson(resp);
        String data = json.getString("data");
        List<Map<String, Object>> rs = new ArrayList<>(2);
        Map<String, Object> info = new HashMap<>();
        info.put("content", data);
        rs.add(info);
        return rs;
    }

    public static JSONObject downloadLicenseInfo(LicenseSource ls, String sn, String cdKey) throws Exception {
        String api = ls.getApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception("许可服务器地址为空，请确认许可来源。");
        }

        String params = "?client_id=${clientId}&client_secret=${clientSecret}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret());

        String url = api + LICENSE_SN;
        // A serial number containing "DEV" in any case is sent to the ISV service, and the
        // standard URL built just above is ignored.
        if (sn.toUpperCase().contains("DEV")) {
            // 伙伴ISV许可获取方式
            return downloadLicenseInfoIsv(ls, sn);
        }

        // A serial of exactly 10 characters is queried on the instance-info endpoint together with
        // the CD key; any other length uses the plain serial check, and cdKey is not used.
        boolean isNeedCdKey = sn.length() == 10;
        if (isNeedCdKey) {
            url = api + LICENSE_SN_CD_KEY;
            params += "&sn=${sn}&cd_key=${cdKey}"
                    .replace("${sn}", sn)
                    .replace("${cdKey}", cdKey);
        } else {
            params += "&sn=${sn}"
                    .replace("${sn}", sn);
        }

        LOGGER.info(String.format("准备从%s获取许可信息，当前API：%s", ls.getDescription(), url));
        JSONObject json = getRespJson(HttpsHelper.get(url + params, getTimeout()));
        return json.getJSONObject("data");
    }

    /**
     * Resolves an ISV serial number to its product instance. It returns the reply's data object
     * with prod_inst_code added, copied from productInstanceCode.
     */
    private static JSONObject downloadLicenseInfoIsv(LicenseSource ls, String sn) throws Exception {
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception("许可服务器地址为空，请确认许可来源。");
        }
        api += LICENSE_ISV_CODE;
        String params = "?productSN=${sn}&client_id=${clientId}&client_secret=${clientSecret}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret());
        // ${sn} is filled in only after the API path and credentials are joined, so the serial is
        // the last value substituted.
        String url = (api + params).replace("${sn}", sn);
        LOGGER.info(String.format("准备从%s获取伙伴ISV许可信息，当前API：%s", ls.getDescription(), api));
        JSONObject json = getIsvRespJson(HttpsHelper.get(url, getTimeout()));
        JSONObject data = json.getJSONObject("data");
        data.put(PARAM_PRODUCT_CODE, data.get("productInstanceCode"));
        return data;
    }

    /**
     * Renames the service's keys to the caller's keys: "license" becomes "content" and
     * "prod_inst_code" becomes "code". Absent keys give null values.
     */
    private static Map<String, Object> getLicenseInfo(JSONObject info) {
        Map<String, Object> rs = new HashMap<>();
        rs.put("content", info.get("license"));
        rs.put("code", info.get("prod_inst_code"));
        return rs;
    }

    /**
     * Uses the system property mc.getLicense.timeout when it is numeric; otherwise, or if reading
     * it fails, the HttpsHelper default is used. For example, "30" gives 30, while "30s" or an
     * unset property gives the default.
     */
    public static int getTimeout() {
        int timeout = HttpsHelper.getTimeoutDefault();
        try {
            String timeOut = System.getProperty("mc.getLicense.timeout");
            if (StringUtils.isNumeric(timeOut)) {
                timeout = Integer.parseInt(timeOut);
            }
        } catch (Exception ingored) {
        }
        return timeout;
    }

    private static JSONObject getRespJson(String resp) throws Exception {
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // fastjson's getIntValue returns 0 for a missing key, so a reply with no errcode at
            // all counts as success.
            int code = json.getIntValue(ERR_CODE);
            if (code != ERR_CODE_SUCCESS) {
                // The Chinese description is preferred over the generic one. If neither is
                // present, a fixed "empty response" message is thrown instead.
                String desc = json.getString(DESC_CN);
                if (StringUtils.isEmpty(desc)) {
                    desc = json.getString(DESC);
                }
                if (StringUtils.isEmpty(desc)) {
                    throw new Exception("下载许可返回为空，请联系管理员");
                }
                if (code == ERR_CODE_SN_NOT_FOUND) {
                    throw new Exception(String.format("该许可未在企业云平台激活(%s)", desc));
                }
                throw new Exception(String.valueOf(desc));
            }
            return json;
        } catch (JSONException e) {
            Tools.addLog("mc_license", "下载许可异常", resp);
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new Exception(String.format("数据转换异常：%s", e.getMessage()));
        }
    }

    private static JSONObject getIsvRespJson(String resp) throws Exception {
        try {
            JSONObject json = JSONObject.parseObject(resp);
            // A missing code also reads as 0 and therefore counts as a failure here, unlike
            // getRespJson.
            int code = json.getIntValue("code");
            if (code != 200) {
                // The error text is looked up in this order: "message", then "msg", then
                // description_cn, then description.
                Object desc = json.getOrDefault("message", json.get("msg"));
                if (Objects.isNull(desc)) {
                    desc = json.getOrDefault(DESC_CN, json.get(DESC));
                }
                if (Objects.isNull(desc)) {
                    throw new Exception("下载许可返回为空，请联系管理员");
                }
                throw new Exception(String.valueOf(desc));
            }
            return json;
        } catch (JSONException e) {
            Tools.addLog("mc_license", "下载许可异常", resp);
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new Exception(String.format("数据转换异常：%s", e.getMessage()));
        }
    }

}
