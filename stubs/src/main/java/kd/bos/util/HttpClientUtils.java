// Stand-in for the Cosmic host's HttpClientUtils: plain HTTP calls (Apache HttpClient) answering the response body.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    public static String get(String url, Map<String, String> header, Map<String, Object> params) {
        return get(url, header, params, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> params,
                             int connectTimeout, int readTimeout) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach((k, v) -> builder.addParameter(k, String.valueOf(v)));
            }
            return execute(new HttpGet(builder.build()), header, connectTimeout, readTimeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 表单提交 */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) {
        List<NameValuePair> pairs = new ArrayList<>();
        if (body != null) {
            body.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v == null ? null : String.valueOf(v))));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        try {
            return execute(post, header, CONNECT_TIMEOUT, READ_TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) {
        try {
            return postjson(url, header, JSON.toJSONString(body));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return postjson(url, header, json, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> header, String json,
                                  int connectTimeout, int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, header, connectTimeout, readTimeout);
    }

    private static String execute(HttpRequestBase request, Map<String, String> header,
                                  int connectTimeout, int readTimeout) throws IOException {
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (header != null) {
            header.forEach(request::setHeader);
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (status != 200) {
                throw new IOException("HttpClient,error status code :" + status + ", " + body);
            }
            return body;
        }
    }
}
