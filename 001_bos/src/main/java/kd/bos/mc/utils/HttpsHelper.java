/*
 * Wraps Apache HttpClient to run one HTTP or HTTPS request and return its body as a UTF-8 string
 * or save it to a file. Each instance holds one request plus a connect timeout and a retry count.
 * The static get and post helpers build a GET, JSON POST, form POST or multipart POST, chain
 * setHeaders and setRetryTimes, and call execute. execute and download each get a fresh client
 * from createHttpClient, which adds a TLS socket factory only for https URLs and applies the
 * timeouts. connect is a separate HttpURLConnection probe that reports whether an address answers
 * 200.
 */
package kd.bos.mc.utils;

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

import kd.bos.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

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
import org.slf4j.Logger;

/**
 * HTTPS请求相关工具
 *
 */
public class HttpsHelper {
	/**
	 * The single request this instance sends; headers added through setHeaders accumulate on it.
	 */
	private HttpRequestBase httpRequest;
	/**
	 * Used as both the connect timeout and the connection-request timeout, in milliseconds.
	 */
	private int timeout;
	/**
	 * Extra attempts execute makes after an attempt throws; left at 0 unless setRetryTimes is
	 * called.
	 */
	private int retryTimes;

	private static final int RESP_CODE_SUCCESS = 200;
	private static final int CONNECT_TIMEOUT_DEFAULT = 10000;
	/**
	 * Socket read timeout of 180000 ms, that is 3 minutes, fixed for every client this class
	 * builds.
	 */
	private static final int SOCKET_TIMEOUT_DEFAULT = 180000;
	private static final int RETRY_TIME_DEFAULT = 0;
	private static final String SCHEMA_HTTPS = "https";
	private static final String SSL_TLS = "TLS";
	private static final Logger LOGGER = LoggerBuilder.gotLogger(HttpsHelper.class);

	/**
	 * 执行https请求
	 *
	 * @param url 请求地址
	 */
	public HttpsHelper(String url) {
		this(new HttpGet(url));
	}

	/**
	 * 默认连接时间10秒，读取并获取返回数据的最长超时为3分钟
	 *
	 * @param httpRequest httpRequest
	 */
	public HttpsHelper(HttpRequestBase httpRequest) {
		this(httpRequest, CONNECT_TIMEOUT_DEFAULT);
	}

	/**
	 * @param httpRequest httpRequest
	 * @param timeout     连接超时时间(单位：毫秒)
	 */
	public HttpsHelper(HttpRequestBase httpRequest, int timeout) {
		this.httpRequest = httpRequest;
		this.timeout = timeout;
	}

	/**
	 * @param retryTimes 请求异常时重试次数
	 */
	public HttpsHelper setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
		return this;
	}

	/**
	 * 设置请求头
	 *
	 * @param headers headers
	 */
	public HttpsHelper setHeaders(Map<String, String> headers) {
		if (Objects.nonNull(headers)) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				// addHeader appends, so calling setHeaders twice with the same key sends that
				// header twice.
				httpRequest.addHeader(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}

	/**
	 * @param url 请求地址
	 */
	public static String get(String url) throws Exception {
		return get(url, CONNECT_TIMEOUT_DEFAULT);
	}

	/**
	 * 默认读取并获取返回数据的最长超时为3分钟
	 *
	 * @param url     请求地址
	 * @param timeout 连接超时时间(单位：毫秒)
	 */
	public static String get(String url, int timeout) throws Exception {
		return get(url, null, timeout);
	}

	/**
	 * @param url     请求地址
	 * @param headers 请求头信息
	 */
	public static String get(String url, Map<String, String> headers) throws Exception {
		return get(url, headers, CONNECT_TIMEOUT_DEFAULT, RETRY_TIME_DEFAULT);
	}

	/**
	 * @param url     请求地址
	 * @param headers 请求头信息
	 * @param timeout 连接超时时间(单位：毫秒)
	 */
	public static String get(String url, Map<String, String> headers, int timeout) throws Exception {
		return get(url, headers, timeout, RETRY_TIME_DEFAULT);
	}

	/**
	 * @param url     请求地址
	 * @param headers 请求头信息
	 * @param timeout 连接超时时间(单位：毫秒)
	 */
	public static String get(String url, Map<String, String> headers, int timeout, int retryTimes) throws Exception {
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		return new HttpsHelper(new HttpGet(url), timeout)
			.setHeaders(headers)
			.setRetryTimes(retryTimes)
			.execute(true);
	}

	/**
	 * 默认读取并获取返回数据的最长超时为3分钟
	 *
	 * @param url     请求地址
	 * @param headers 请求头
	 * @param json    请求体
	 * @param timeout 连接超时时间(单位：毫秒)
	 */
	public static String post(String url, Map<String, String> headers, String json, int timeout, int retryTimes) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return new HttpsHelper(httpPost, timeout)
			.setHeaders(headers)
			.setRetryTimes(retryTimes)
			.execute(true);
	}

	/**
	 * 默认读取并获取返回数据的最长超时为3分钟
	 *
	 * @param url     请求地址
	 * @param headers 请求头
	 * @param body    请求体
	 * @param timeout 连接超时时间(单位：毫秒)
	 */
	public static String post(String url, Map<String, String> headers, Map<String, Object> body, int timeout, int retryTimes) throws Exception {
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		HttpPost httpPost = new HttpPost(url);
		// A null or empty body sends a POST with no entity; values go through String.valueOf, so a
		// null value is sent as the text null.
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
	 * 默认读取并获取返回数据的最长超时为3分钟
	 */
	public static String post(String url, Map<String, String> params, File file) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.addPart("file", new FileBody(file));
		// params must be non-null; each entry becomes a text part labelled application/json next
		// to the part named file.
		if (!params.isEmpty()) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				entityBuilder.addTextBody(entry.getKey(), entry.getValue(), ContentType.APPLICATION_JSON);
			}
		}
		httpPost.setEntity(entityBuilder.build());
		// Runs with the 10-second default connect timeout and no retries.
		return new HttpsHelper(httpPost).execute(true);
	}

	/**
	 * @param getAllRespCode true:获取返回值（无论响应状态码是多少） false:仅响应状态码为200时获取
	 */
	public String execute(boolean getAllRespCode) throws Exception {
		// try-with-resources closes the client only after the body has been read into a string.
		try (CloseableHttpClient client = createHttpClient()) {
			HttpResponse response = null;
			// 请求失败时按指数间隔重试（retryTimes为0时只请求一次）
			int retry = 0;
			// With retryTimes 2, at most three attempts run and failures sleep 1 s, 2 s and 4 s
			// (2^retry seconds); a sleep also follows the last failed attempt before the loop
			// ends.
			while (retry <= retryTimes) {
				try {
					// Each attempt may itself be repeated up to two more times inside the client
					// by the retry handler set in createHttpClient.
					response = client.execute(httpRequest);
					break;
				} catch (Exception e) {
					if (retryTimes > 0) {
						LOGGER.info(String.format("请求抛出异常[%s]，当前已重试[%s]/[%s]次", e.getMessage(), retry, retryTimes));
					}
					LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
					Thread.sleep(Math.round(Math.pow(2, retry)) * 1000);
				}
				retry++;
			}
			// 若循环依旧为空，抛出异常
			if (null == response) {
				throw new Exception("无法获取请求返回实体，可能已超时");
			}
			int respCode = response.getStatusLine().getStatusCode();
			// With getAllRespCode false, a non-200 status skips the body and the method returns
			// the empty string.
			if (getAllRespCode || respCode == RESP_CODE_SUCCESS) {
				HttpEntity entity = response.getEntity();
				// 处理gzip解压缩
				Header contentEncoding = entity.getContentEncoding();
				// Decompresses only when the Content-Encoding header mentions gzip, compared in
				// lower case.
				if (Objects.nonNull(contentEncoding)
					&& contentEncoding.getValue().toLowerCase().contains("gzip")) {
					entity = new GzipDecompressingEntity(entity);
				}
				return org.apache.http.util.EntityUtils.toString(entity, StandardCharsets.UTF_8);
			}
		}
		return StringUtils.getEmpty();
	}

	/**
	 * 创建请求对象成功后下载到des指定的文件
	 *
	 * @param des 目标文件路径,示例：des为 /test/test.txt,则文件test.txt输出到/test/目录下
	 */
	public File download(String des) throws IOException {
		return download(des, null);
	}

	/**
	 * 下载
	 *
	 * @param des     目标文件路径
	 * @param headers 请求头
	 */
	public File download(String des, Map<String, String> headers) throws IOException {
		// Headers are added after the client is built; any failure, connect errors included, is
		// logged and rethrown as IOException.
		try (CloseableHttpClient client = createHttpClient()) {
			setHeaders(headers);
			HttpResponse response = client.execute(httpRequest);
			try (InputStream is = response.getEntity().getContent()) {
				File file = new File(des);
				// Commons IO creates missing parent directories and overwrites an existing file at
				// des.
				org.apache.commons.io.FileUtils.copyInputStreamToFile(is, file);
				return file;
			}
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new IOException(e);
		}
	}

	/**
	 * Probes with a plain GET; returns true only for status 200, and false for any other code or
	 * any exception, which is logged.
	 */
	public static boolean connect(String address) {
		try {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_DEFAULT);
			// Only the connect timeout is set on this connection.
			return RESP_CODE_SUCCESS == connection.getResponseCode();
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return false;
	}

	public CloseableHttpClient createHttpClient() throws Exception {
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		// The custom SSL socket factory is installed only for https; plain http uses the builder's
		// default sockets.
		if (SCHEMA_HTTPS.equals(this.httpRequest.getURI().getScheme())) {
			clientBuilder.setSSLSocketFactory(getSSLSocketFactory());
		}
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		requestConfig.setConnectTimeout(timeout);
		requestConfig.setConnectionRequestTimeout(timeout);
		// 获取返回数据超时时间
		requestConfig.setSocketTimeout(SOCKET_TIMEOUT_DEFAULT);
		clientBuilder.setDefaultRequestConfig(requestConfig.build());
		// 标准重试处理器，请求失败后重试2遍
		clientBuilder.setRetryHandler(new StandardHttpRequestRetryHandler(2, true));
		return clientBuilder.build();
	}

	public HttpRequestBase getHttpRequest() {
		return httpRequest;
	}

	/**
	 * Builds a new TLS context for every client; null arguments to init select the installed
	 * default key managers and random source.
	 */
	private SSLConnectionSocketFactory getSSLSocketFactory() throws Exception {
		SSLContext ctx = SSLContext.getInstance(SSL_TLS);
		// 使用平台默认的TrustManager进行证书验证
		ctx.init(null, null, null);
		return new SSLConnectionSocketFactory(ctx);
	}

	/**
	 * Exposes the 10000 ms connect-timeout default to callers.
	 */
	public static int getTimeoutDefault() {
		return CONNECT_TIMEOUT_DEFAULT;
	}

	/**
	 * Exposes the default of zero extra attempts used by the get and post helpers.
	 */
	public static int getRetryTimeDefault() {
		return RETRY_TIME_DEFAULT;
	}

}
