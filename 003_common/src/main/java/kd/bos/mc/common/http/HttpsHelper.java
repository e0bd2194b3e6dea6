/*
 * Sends one prepared Apache HttpClient request and returns the response body as a UTF-8 string, or
 * streams the body into a file. The static get and post shortcuts build an HttpGet or an HttpPost
 * with a JSON, form or multipart body. They then chain setHeaders and setRetryTimes before calling
 * execute. Each execute or download call builds its own client from the instance's request,
 * timeout and retry count, and closes that client when it returns. connect is separate and checks
 * reachability with a plain HttpURLConnection.
 */
package kd.bos.mc.common.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class HttpsHelper {

    /**
     * Sent by every execute and download call on this instance; headers from setHeaders accumulate
     * on it across calls.
     */
    private HttpRequestBase httpRequest;

    /**
     * Milliseconds, applied to both the connect timeout and the connection-lease timeout; the
     * socket read timeout stays fixed at SOCKET_TIMEOUT_DEFAULT.
     */
    private int timeout;

    /**
     * Extra attempts after the first; it stays 0 unless set, so execute then tries once.
     */
    private int retryTimes;

    private static final int RESP_CODE_SUCCESS = 200;

    private static final int CONNECT_TIMEOUT_DEFAULT = 10 * 1000;

    private static final int SOCKET_TIMEOUT_DEFAULT = 3 * 60 * 1000;

    private static final int RETRY_TIME_DEFAULT = 0;

    private static final String SCHEMA_HTTPS = "https";

    private static final String SSL_TLS = "TLS";

    private static final Logger LOGGER = LoggerBuilder.getLogger(HttpsHelper.class);

    public HttpsHelper(String url) {
        this(new HttpGet(url));
    }

    public HttpsHelper(HttpRequestBase httpRequest) {

        this(httpRequest, CONNECT_TIMEOUT_DEFAULT);
    }

    public HttpsHelper(HttpRequestBase httpRequest, int timeout) {

        this.httpRequest = httpRequest;
        this.timeout = timeout;
    }

    public HttpsHelper setRetryTimes(int retryTimes){

        this.retryTimes = retryTimes;
        return this;
    }

    /**
     * A null map is ignored; addHeader appends rather than replaces, so the same key added twice
     * is sent twice.
     */
    public HttpsHelper setHeaders(Map<String,String> headers){

        if(Objects.nonNull(headers)) {
            for(Map.Entry<String,String> entry : headers.entrySet()) {
                httpRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public static String get(String url) throws Exception {

        return get(url, CONNECT_TIMEOUT_DEFAULT);
    }

    public static String get(String url, int timeout) throws Exception {

        return get(url, null, timeout);
    }

    public static String get(String url, Map<String,String> headers) throws Exception {

        return get(url, headers, CONNECT_TIMEOUT_DEFAULT, RETRY_TIME_DEFAULT);
    }

    public static String get(String url, Map<String,String> headers, int timeout) throws Exception {

        return get(url, headers, timeout, RETRY_TIME_DEFAULT);
    }

    /**
     * Every static get passes true to execute, so the body comes back whatever the status code is.
     */
    public static String get(String url, Map<String,String> headers, int timeout, int retryTimes) throws Exception {

        return new HttpsHelper(new HttpGet(url), timeout)
                .setHeaders(headers)
                .setRetryTimes(retryTimes)
                .execute(true);
    }

    public static String post(String url, Map<String, String> headers, String json) throws Exception {

        return post(url, headers, json, getTimeoutDefault(), getRetryTimeDefault());
    }

    public static String post(String url, Map<String, String> headers, String json, final int timeout, final int retryTimes) throws Exception {

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return new HttpsHelper(httpPost, timeout)
                .setHeaders(headers)
                .setRetryTimes(retryTimes)
                .execute(true);
    }

    /**
     * A null or empty body leaves the POST without an entity; values pass through String.valueOf,
     * so a null value is sent as the text "null".
     */
    public static String post(String url, Map<String, String> headers, Map<String, Object> body,
                              int timeout, int retryTimes) throws Exception {

        HttpPost httpPost = new HttpPost(url);
        if (Objects.nonNull(body) && !body.isEmpty()) {
            List<NameValuePair> valuePairs = new ArrayList<>(body.size());

            for (Map.Entry<String, Object> entry : body.entrySet()) {
                valuePairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(valuePairs, StandardCharsets.UTF_8));
        }
        return new HttpsHelper(httpPost, timeout)
                .setHeaders(headers)
                .setRetryTimes(retryTimes)
                .execute(true);
    }

    /**
     * params must not be null because isEmpty is called on it; text parts are labelled
     * application/json, and the default connect timeout applies with no retries.
     */
    public static String post(String url, Map<String, String> params, File file) throws Exception {

        HttpPost httpPost = new HttpPost(url);
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addPart("file", new FileBody(file));

        if(! params.isEmpty()) {
            for(Map.Entry<String, String> entry : params.entrySet()) {
                entityBuilder.addTextBody(entry.getKey(), entry.getValue(), ContentType.APPLICATION_JSON);
            }
        }
        httpPost.setEntity(entityBuilder.build());
        return new HttpsHelper(httpPost).execute(true);
    }

    /**
     * Makes up to retryTimes + 1 attempts and sleeps 2^n seconds after failed attempt n, counting
     * from 0, including the last one. With retryTimes 2 and three failures, the waits are 1, 2 and
     * 4 seconds before the exception is thrown.
     */
    public String execute(final boolean getAllRespCode) throws Exception {

        try(CloseableHttpClient client = createHttpClient()) {
            HttpResponse response = null;
            int currentRetry = 0;
            while(currentRetry <= retryTimes) {
                try {
                    response = client.execute(httpRequest);
                    break;
                }
                catch (Exception e) {
                    // The retry progress is logged only when retries are configured; the stack
                    // trace is logged on every failure.
                    if(retryTimes > 0) {
                        LOGGER.info(String.format("请求抛出异常[%s]，当前已重试[%s]/[%s]次", e.getMessage(), currentRetry, retryTimes));
                    }
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    Thread.sleep((long)(Math.round(Math.pow(2,currentRetry)) * 1000L));
                    currentRetry ++;
                }
            }

            // Still null only when every attempt threw.
            if(null == response) {
                throw new Exception("无法获取请求返回实体，可能已超时");
            }
            int code = response.getStatusLine().getStatusCode();

            // When getAllRespCode is false, any status other than 200 skips the body and falls
            // through to the empty string.
            if (getAllRespCode || code == RESP_CODE_SUCCESS) {
                HttpEntity entity = response.getEntity();
                Header header = entity.getContentEncoding();

                // The header value is lower-cased before the check, so "GZIP" and "x-gzip" both
                // trigger decompression.
                if (Objects.nonNull(header)
                        && header.getValue().toLowerCase().contains("gzip")) {
                    entity = new GzipDecompressingEntity(entity);
                }

                // The body is read fully here, before try-with-resources closes the client.
                return EntityUtils.toString(entity, StandardCharsets.UTF_8);
            }
        }

        // Reached only when getAllRespCode is false and the status is not 200.
        return StringUtils.getEmpty();
    }

    public File download(String des) throws IOException {

        return download(des, null);
    }

    /**
     * The headers are added to the shared request, so they remain for later calls on this
     * instance. The status code is not checked, so an error response body is written to the file
     * as well. Any failure, including client creation, is logged and rethrown as an IOException
     * that wraps the cause.
     */
    public File download(String des, Map<String,String> headers) throws IOException {

        try (CloseableHttpClient client = createHttpClient()) {
            setHeaders(headers);
            HttpResponse response = client.execute(httpRequest);

            try (InputStream is = response.getEntity().getContent()) {
                File file = new File(des);
                FileUtils.copyInputStreamToFile(is, file);
                return file;
            }
        }
        catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new IOException(e);
        }
    }

    /**
     * Returns true only when a default GET answers 200; only the connect timeout is set, so
     * reading the response waits on the connection's default read timeout.
     */
    public static boolean connect(String address) {

        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_DEFAULT);
            return RESP_CODE_SUCCESS == connection.getResponseCode();
        }
        catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
    }

    /**
     * Only an exact lower-case "https" scheme gets the TLS socket factory; other schemes use the
     * builder's defaults.
     */
    private CloseableHttpClient createHttpClient() throws Exception {

        HttpClientBuilder builder = HttpClientBuilder.create();
        if (SCHEMA_HTTPS.equals(httpRequest.getURI().getScheme())) {
            builder.setSSLSocketFactory(getSSLSocketFactory());
        }

        RequestConfig.Builder requestConfig = RequestConfig.custom();
        requestConfig.setConnectTimeout(timeout);
        requestConfig.setConnectionRequestTimeout(timeout);
        requestConfig.setSocketTimeout(SOCKET_TIMEOUT_DEFAULT);

        builder.setDefaultRequestConfig(requestConfig.build());
        // On I/O errors, the handler resends up to twice, but only for methods it treats as
        // idempotent such as GET; a POST relies only on the loop in execute.
        builder.setRetryHandler(new StandardHttpRequestRetryHandler(2,true));
        return builder.build();
    }

    private SSLConnectionSocketFactory getSSLSocketFactory() throws Exception {

        SSLContext ctx = SSLContext.getInstance(SSL_TLS);
        // Null arguments make the context use the JVM's default key managers, trust managers and
        // random source.
        ctx.init(null, null, null);
        return new SSLConnectionSocketFactory(ctx);
    }

    /**
     * The three-argument post reads these defaults, and callers can read them too when choosing
     * their own timeout and retry values.
     */
    public static int getTimeoutDefault() {

        return CONNECT_TIMEOUT_DEFAULT;
    }

    public static int getRetryTimeDefault() {

        return RETRY_TIME_DEFAULT;
    }
}
