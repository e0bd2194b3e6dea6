/*
 * Sends hot-deployment requests for one tenant and data center as JSON POSTs to the service URL
 * plus /api/deploy/deployJar.do. The constructor fills the shared header map (accessToken,
 * tenantAlias) and the body map (accountid, tenant, app). setIsv and setArgs add body entries, and
 * deploy posts that body with opType deploy, so setArgs must run before deploy. init instead posts
 * a fresh map holding only opType init, tenant and accountid. Both calls pass the reply to handle,
 * which turns an empty, non-JSON or unsuccessful reply into an exception.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Jar;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 热部署工具
 *
 */
public class HotSwapHelper {
	private long dcId;
	private String tenantNumber;
	private String accessToken;
	/**
	 * Held as a field, but the value enters the request body only when setIsv is called.
	 */
	private String isv = "kingdee";
	private String app;
	private String api;
	/**
	 * Filled once in the constructor and sent unchanged with both deploy and init.
	 */
	private Map<String, String> headers = new HashMap<>();
	/**
	 * Reused across calls, so entries set earlier (isv, args, opType) stay in place for any later
	 * deploy.
	 */
	private Map<String, Object> body = new HashMap<>();

	private static final Logger LOGGER = LoggerBuilder.gotLogger(HotSwapHelper.class);
	private static final String API_SUFFIX = "/api/deploy/deployJar.do";
	private static final String PARAM_OP_TYPE = "opType";
	private static final String PARAM_TENANT_NUMBER = "tenant";
	private static final String PARAM_DC_ID = "accountid";
	private static final String PARAM_ISV = "isv";
	private static final String PARAM_APP = "app";
	private static final String PARAM_ARGS = "args";
	private static final String PARAM_URL = "url";
	private static final String RESP_SUCCESS = "success";
	private static final String RESP_DATA = "data";
	private static final String RESP_ERROR = "error";

	private enum OpType {
		/**
		 * 可选参数：deploy（部署）、init（初始化）、enable（启用）、disable（禁用）、clear（清除）
		 */
		DEPLOY("deploy"), INIT("init"), ENABLE("enable"), DISABLE("disable"), CLEAR("clear");

		private String value;

		OpType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * dcId is sent as its decimal string, and app always starts as the empty string.
	 */
	public HotSwapHelper(long dcId, String tenantNumber, String serviceUrl, String accessToken) {
		this.dcId = dcId;
		this.tenantNumber = tenantNumber;
		this.accessToken = accessToken;
		this.api = serviceUrl + API_SUFFIX;
		this.app = StringUtils.getEmpty();
		headers.put("accessToken", accessToken);
		headers.put("tenantAlias", tenantNumber);
		body.put(PARAM_DC_ID, String.valueOf(dcId));
		body.put(PARAM_TENANT_NUMBER, tenantNumber);
		body.put(PARAM_APP, app);
	}

	public void setIsv(String isv) {
		this.isv = isv;
		body.put(PARAM_ISV, isv);
	}

	public JSONArray setArgs(String appStoreUrl, List<Jar> jarZips) throws Exception {
		if (StringUtils.isEmpty(appStoreUrl)) {
			throw new Exception("应用仓库地址为空");
		}
		// An empty list is rejected here; a null list fails at the isEmpty call instead.
		if (jarZips.isEmpty()) {
			throw new Exception("更新内容为空");
		}

		JSONArray args = new JSONArray();
		for (Jar jar : jarZips) {
			JSONObject arg = new JSONObject();
			// Each jar yields one {url: ...} entry: store URL, output path and file name joined
			// with File.separator (for example base/lib/x.jar on Unix), then passed through
			// CommonUtils.getUrlPath.
			String url = CommonUtils.getUrlPath(appStoreUrl
				+ File.separator + jar.getOutPath()
				+ File.separator + jar.getName());
			arg.put(PARAM_URL, url);
			args.add(arg);
		}
		body.put(PARAM_ARGS, args);
		return args;
	}

	public void deploy() throws Exception {
		// opType is written before the args check, so the body keeps it even when the check
		// throws.
		body.put(PARAM_OP_TYPE, OpType.DEPLOY.getValue());
		if (Objects.isNull(body.get(PARAM_ARGS))) {
			throw new Exception("目标地址为空或未设置args参数(setArgs)");
		}
		String response = HttpClientUtils.postjson(api, headers, JSONObject.toJSONString(body));
		handle(response);
	}

	public void init() throws Exception {
		// A separate map, so isv, app and args set on this helper are never sent to init.
		Map<String, String> initBody = new HashMap<>();
		initBody.put(PARAM_OP_TYPE, OpType.INIT.getValue());
		initBody.put(PARAM_TENANT_NUMBER, (String) body.get(PARAM_TENANT_NUMBER));
		initBody.put(PARAM_DC_ID, (String) body.get(PARAM_DC_ID));
		LOGGER.info("开始调用热部署init接口");
		String response = HttpClientUtils.postjson(api, headers, JSONObject.toJSONString(initBody));
		handle(response);
	}

	private void handle(String json) throws Exception {
		if (StringUtils.isEmpty(json)) {
			throw new Exception(String.format("请求返回为空：%s", api));
		}
		// Rejects any reply that is not a single JSON object, a JSON array included.
		if (!JSONObject.isValidObject(json)) {
			throw new Exception(String.format("请求返回非json：%s", json));
		}
		JSONObject data = JSONObject.parseObject(json);
		// A reply with no success field is reported as an abnormal request, not as a failure with
		// an error message.
		if (Objects.isNull(data) || Objects.isNull(data.get(RESP_SUCCESS))) {
			throw new Exception(String.format("请求异常：%s", json));
		} else {
			// When success is false, the reply's error field becomes the exception message.
			if (!data.getBoolean(RESP_SUCCESS)) {
				throw new Exception(String.format("请求失败：%s", data.get(RESP_ERROR)));
			}
		}
	}

	public String getApi() {
		return api;
	}

}
