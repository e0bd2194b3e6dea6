/*
 * Posts usage reports for a management environment to a signed HTTP logging endpoint. The
 * constructor picks the prod or test project from the environment type, builds the URL, fixes one
 * nonce and timestamp, and computes the HMAC signature from them. It then sends a probe request to
 * decide availability. run builds one JSON payload per requested event from the stored ids,
 * status, patch info and licenses, skips events whose inputs are missing, and posts each payload
 * with the same signed headers. A failed probe clears the static improvement flag, so later
 * instances in the same JVM are unavailable without probing.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class DataReportPoster implements Runnable {
	private static final Logger LOGGER = LoggerBuilder.gotLogger(DataReportPoster.class);
	private static final String API_URL = MCProperties.get("dataReport.url");
	private static final String CLIENT_ID = MCProperties.get("dataReport.clientId");
	private static final String APP_SECRET = MCProperties.get("dataReport.clientSecret");
	private static final String PATH = "/laddercs/ladderlog";
	private static final String PROJECT = "cosmic_mc";
	private static final String PROJECT_TEST = "cosmic_mc_test";
	private static final String STORE = "beacon";
	private static final String SIGNATURE_HEADERS = "X-Api-TimeStamp,X-Api-Nonce";
	private static final String ALGORITHM = "HmacSHA256";

	private static final String TENANT_SET = "tenant_set";
	private static final String DC_SET = "dc_set";
	private static final String PATCH_INIT = "patch_init";
	private static final String PATCH_UPGRADE = "patch_upgrade";
	private static final String LICENSE_ACTIVE = "license_active";
	/**
	 * Starts from the improvement system property, defaults to true, and is shared by all
	 * instances.
	 */
	private static volatile boolean improvement = Boolean.parseBoolean(System.getProperty("improvement", "true"));

	private String project;
	private String nonce;
	private String timeStamp;
	private String signature;
	private boolean isAvailable;
	private String url;
	private List<String> events;
	private long envId;
	private Long[] dcIds;
	private List<Long> tenantIds;
	private JSONObject status;
	private PatchInfo patchInfo;
	private List<License> licenses;

	public DataReportPoster(List<String> events, long envId, Long[] dcIds, List<Long> tenantIds, JSONObject status, PatchInfo patchInfo, List<License> licenses) {
		// project must be set before the URL and the signature are built, and nonce and timestamp
		// must be set before getSignature, because the signature covers all three.
		this.project = getProject(envId);
		this.url = API_URL + PATH + "?project=" + project + "&store=" + STORE;
		this.nonce = (String) Tools.getDistinctRandom(6, 1).get(0);
		this.timeStamp = String.valueOf(new Date().getTime());
		this.signature = getSignature();

		this.events = events;
		this.envId = envId;
		this.dcIds = dcIds;
		this.tenantIds = tenantIds;
		this.status = status;
		this.patchInfo = patchInfo;
		this.licenses = licenses;
		// The probe runs last because post needs the URL, nonce, timestamp and signature set
		// above.
		this.setAvailable();
	}

	@Override
	public void run() {
		for (String event : events) {
			switch (event) {
				case TENANT_SET: {
					// An envId of 0 counts as absent. Inside this loop, continue and break both
					// move on to the next event.
					if (envId == 0) {
						continue;
					}

					// 优先使用租户Id
					String json;
					// Tenant ids take precedence, and dc ids are used only when tenant ids are
					// null.
					if (Objects.nonNull(tenantIds)) {
						json = DataReportUtils.tenantSetReport(envId, tenantIds);
					} else if (Objects.nonNull(dcIds)) {
						json = DataReportUtils.tenantSetReport(envId, dcIds);
					} else {
						continue;
					}

					post(json);
					break;
				}

				case DC_SET: {
					if (Objects.isNull(dcIds)) {
						continue;
					}
					post(DataReportUtils.dcSetReport(dcIds));
					break;
				}

				case PATCH_INIT: {
					if (Objects.isNull(dcIds)) {
						continue;
					}

					post(DataReportUtils.patchInitReport(dcIds));
					break;
				}

				case PATCH_UPGRADE: {
					if (envId == 0 || Objects.isNull(status) || Objects.isNull(patchInfo)) {
						continue;
					}

					post(DataReportUtils.patchUpgradeReport(envId, status, patchInfo));
					break;
				}

				case LICENSE_ACTIVE: {
					if (Objects.isNull(tenantIds) || Objects.isNull(licenses)) {
						continue;
					}

					String json = DataReportUtils.licenseActiceReport(tenantIds, licenses);
					post(json);
					break;
				}

				default:
					// Unknown event names are logged and skipped without stopping the loop.
					LOGGER.error("data report failed[未获取到有效事件类型]");
			}
		}
	}

	/**
	 * Returns true only when the response is non-empty JSON whose description is "ok". Empty
	 * payloads, transport errors and any other description are logged and return false.
	 */
	private boolean post(String json) {
		if (StringUtils.isEmpty(json)) {
			LOGGER.error("exchange data is empty.");
			return false;
		}

		Map<String, String> headers = new HashMap<>();
		// Every post from one instance sends the same nonce, timestamp and signature.
		headers.put("X-Api-Nonce", nonce);
		headers.put("X-Api-SignHeaders", SIGNATURE_HEADERS);
		headers.put("X-Api-ClientID", CLIENT_ID);
		headers.put("X-Api-Auth-Version", "2.0");
		headers.put("X-Api-TimeStamp", timeStamp);
		headers.put("X-Api-Signature", signature);

		try {
			String response = HttpsHelper.post(url, headers, json, 1000, 3);
			if (StringUtils.isEmpty(response)) {
				throw new Exception("请求返回数据为空");
			}

			JSONObject responseJson = JSONObject.parseObject(response);
			String description = responseJson.getString("description");
			if (!"ok".equals(description)) {
				throw new Exception(String.format("请求返回错误[%s]", responseJson.getString("errorMsg")));
			}
		} catch (Exception e) {
			LOGGER.error("data report failed" + e.getMessage());
			return false;
		}

		return true;
	}

	private String getSignature() {
		String dstStr = null;
		String charSet = "UTF-8";
		try {
			String path = URLEncoder.encode(PATH, charSet);
			// Step 2: Construct the canonical request string
			String orgStr = "POST\n" + path + "\n" + "project=" + project + "&store=" + STORE + "\n" + "x-api-nonce:"
					+ nonce + "\n" + "x-api-timestamp:" + timeStamp + "\n";
			// Step 3: Calculate the hash value
			Mac sha256 = Mac.getInstance(ALGORITHM);
			// HMAC-SHA256 is keyed with the client secret. It runs over a canonical string of
			// method, URL-encoded path, query, and the lowercase nonce and timestamp headers, each
			// ending in a newline.
			SecretKeySpec secretKey = new SecretKeySpec(APP_SECRET.getBytes(charSet), ALGORITHM);
			sha256.init(secretKey);
			byte[] bytes = sha256.doFinal(orgStr.getBytes(charSet));
			StringBuilder sb = new StringBuilder();
			for (byte item: bytes) {
				// Each byte becomes two lowercase hex digits, and OR with 0x100 forces a
				// three-digit string. For example 0x0A gives "10a" and substring(1, 3) yields
				// "0a", while 0xFF gives "ff". The hex text, not the raw digest, is then
				// Base64-encoded.
				sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
			}
			// Step 4: Generate the signature
			dstStr = Base64.getEncoder().encodeToString(sb.toString().getBytes(charSet));
		} catch (Exception e) {
			// On any failure the signature stays null.
			LOGGER.error("获取签名失败");
		}
		return dstStr;
	}

	private void setAvailable() {
		// Once improvement is false, no probe is sent and the instance reports itself unavailable.
		if (!improvement) {
			this.isAvailable = false;
		} else {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("testAvailavle", "testAvailavle");
			boolean success = post(jsonObject.toJSONString());
			this.isAvailable = success;
			improvement = success;
		}
	}

	public boolean isAvailable() {
		return this.isAvailable;
	}

	private String getProject(long envId) {
		String envNumber = EnvironmentService.getEnvNumber(envId);
		String envType = EnvironmentService.getEnvType(envNumber);
		// Any environment type other than prod reports to the test project.
		if ("prod".equals(envType)) {
			return PROJECT;
		} else {
			return PROJECT_TEST;
		}
	}
}
