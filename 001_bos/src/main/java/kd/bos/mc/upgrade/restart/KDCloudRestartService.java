/*
 * Restarts an environment through the cloud platform's operation API. The operation info for the
 * environment is loaded once and shared by both steps. The sender matches this patch's zip names
 * against the libraries each platform service declares and asks the platform to restart the
 * services that match. The checker then polls service statuses until all of them report status
 * "2", and finally runs the environment online check.
 */
package kd.bos.mc.upgrade.restart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.upgrade.KdCloudOperationInfo;
import kd.bos.mc.upgrade.KdCloudOperationService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;

public class KDCloudRestartService extends CallAndWaitRestartService {

	/**
	 * Registered under KdCloudOperationService's class name, so these messages appear in that
	 * logger's category.
	 */
	private static final Logger logger = LoggerBuilder.getLogger(KdCloudOperationService.class);

	// 云平台所有环境操作相关信息
	private final Map<String, KdCloudOperationInfo> kdCloudOperations;

	private final RestartCommandSender sender;
	private final RestartStatusChecker checker;

	public KDCloudRestartService() {
		kdCloudOperations = KdCloudOperationService.getKdCloudOperationService()
				.loadKdCloudOperationsInfo(this.environment);
		// Created after kdCloudOperations is loaded and after the super constructors have set
		// childSteps, which the inner steps' records read.
		this.sender = new KdCloudRestartSender();
		this.checker = new PodStatusChecker();
	}

	@Override
	protected RestartCommandSender sender() {
		return sender;
	}

	@Override
	protected RestartStatusChecker checker() {
		return checker;
	}

	@Override
	public String name() {
		return "KDCloudRestartService";
	}

	protected class KdCloudRestartSender extends RestartCommandSender {

		@Override
		public String id() {
			return "KdCloudRestartSender";
		}

		@Override
		public String name() {
			return "金蝶云平台接口重启";
		}

		@Override
		boolean sendRestartCommand() throws Exception {

			List<String> apps = getAppsForRestart();

			return KdCloudOperationService.getKdCloudOperationService().restartApps(kdCloudOperations, apps,
					upgradeLogger());
		}

		@Override
		public void postProcess() {
			super.postProcess();
			if (success()) {
				upgradeLogger.info("往云平台发送环境重启命令成功。");
			} else {
				upgradeLogger.error("往云平台发送环境重启命令异常，触发环境重启失败。");
			}
		}

		/**
		 * 获取需要重启的服务列表
		 *
		 * 本轮更新的zip包名（去掉.zip后缀）与云平台查询到的各服务的bos、biz、trd、cus库比对，
		 * 库中以xml定义的zip批量文件先解析再比较，比对成功的服务放到返回的列表里面
		 */
		private List<String> getAppsForRestart() throws Exception {
			// 本轮更新的zip包看作是服务名
			Set<String> jarNames = new HashSet<>(updateItems().size());
			for (Jar jar : updateItems()) {
				// Patch zip names with ".zip" removed are the values compared with the platform's
				// library entries.
				jarNames.add(jar.getName().replaceAll("\\.zip", ""));
			}
			// 要重启的服务列表
			List<String> appNames = new ArrayList<>();

			// Each map describes one platform service; the keys read below are appstoreUrl, the
			// four library lists and name.
			List<Map<String, String>> apps = KdCloudOperationService.getKdCloudOperationService()
					.fetchEnvApps(kdCloudOperations, upgradeLogger());
			Set<String> app_zips = new HashSet<>();
			// 解析服务名中所包含的库以及xml解析，需要重启的服务为本轮更新当中包含的
			Set<String> bos_zips, biz_zips, trd_zips, cus_zips;
			for (Map<String, String> app : apps) {
				String appstore_url = app.get("appstoreUrl");
				String bosLibs = app.get("bosLibs");
				String bizLibs = app.get("bizLibs");
				String trdLibs = app.get("trdLibs");
				String cusLibs = app.get("cusLibs");
				// 每次使用前清空
				app_zips.clear();
				if ((bos_zips = parseEnvStr("BOSLIBS", bosLibs, appstore_url)) != null) {
					app_zips.addAll(bos_zips);
				}
				if ((biz_zips = parseEnvStr("BIZLIBS", bizLibs, appstore_url)) != null) {
					app_zips.addAll(biz_zips);
				}
				if ((trd_zips = parseEnvStr("TRDLIBS", trdLibs, appstore_url)) != null) {
					app_zips.addAll(trd_zips);
				}
				if ((cus_zips = parseEnvStr("CUSLIBS", cusLibs, appstore_url)) != null) {
					app_zips.addAll(cus_zips);
				}
				// jarNames和app_zips里的元素都是文件名（不带zip后缀），如果有重复则服务名需要重启
				boolean flag = false;
				// Adds the service name once, on the first common name. E.g. patch {a,b} and
				// libraries {b,c} add the service once; libraries {c} add nothing.
				for (String jarName : jarNames) {
					for (String zipName : app_zips) {
						if (jarName.equals(zipName)) {
							appNames.add(app.get("name"));
							flag = true;
							break;
						}
					}
					if (flag) {
						break;
					}
				}
			}

			return appNames;
		}

		private Set<String> parseEnvStr(String envKey, String envValue, String appStoreUrl) {

			// A null or empty library list gives null, which the caller skips.
			if (StringUtils.isEmpty(envValue)) {
				return null;
			}

			// appStoreUrl must be non-null whenever envValue is non-empty; a trailing slash is
			// added so path pieces can be appended.
			if (!appStoreUrl.endsWith("/")) {
				appStoreUrl = appStoreUrl + "/";
			}

			String prefix;

			// The key selects the subdirectory tried for XML lists; any other key yields null.
			if (envKey.endsWith("BOSLIBS")) {
				prefix = "bos/";
			} else if (envKey.endsWith("BIZLIBS")) {
				prefix = "biz/";
			} else if (envKey.endsWith("TRDLIBS")) {
				prefix = "trd/";
			} else if (envKey.endsWith("CUSLIBS")) {
				prefix = "cus/";
			} else {
				return null;
			}

			Set<String> result = new HashSet<>();
			// Entries are comma-separated and empty ones are skipped, e.g. "a,,b" gives a and b.
			String[] zips = envValue.split(",");
			for (String zipName : zips) {
				if (StringUtils.isEmpty(zipName)) {
					continue;
				}
				// 对于xml解析的,读取成功后的zip列表都放入到result里
				if (zipName.endsWith(".xml")) {
					// Two candidate locations are passed, comma-joined: the store root and the
					// prefixed subdirectory. E.g. store U/, key BIZLIBS and m.xml give
					// "U/m.xml,U/biz/m.xml".
					String xmlUrls = appStoreUrl + zipName + "," + appStoreUrl + prefix + zipName;
					Document doc = UpgradeUtil.readXMLConf(xmlUrls);
					// An unreadable XML list is logged and skipped; the remaining entries are
					// still parsed.
					if (doc == null) {
						logger.error(String.format("无法读取的XML(%s)", zipName));
						continue;
					}

					Element root = doc.getRootElement();
					List<Element> elements = root.elements();

					// Two layouts are accepted: a root named zips, or a zips child under another
					// root. Only zip elements with non-empty text are kept.
					if (root.getName().equals("zips")) {
						for (Element e : elements) {
							String name = e.getName();
							String text = e.getText();
							if (!name.equals("zip")) {
								continue;
							}

							if (StringUtils.isNotEmpty(text)) {
								result.add(text);
							}
						}
					} else {
						// For a root not named zips, element returns null when there is no zips
						// child, and the iterator call then throws.
						Element zipElement = root.element("zips");
						for (Iterator it = zipElement.elementIterator(); it.hasNext();) {
							Element elm = (Element) it.next();
							String name = elm.getName();
							String text = elm.getText();
							if (!name.equals("zip")) {
								continue;
							}

							if (StringUtils.isNotEmpty(text)) {
								result.add(text);
							}
						}
					}
				} else {
					// Plain entries are kept verbatim, so they match only when written without the
					// .zip suffix, like the patch names.
					result.add(zipName);
				}
			}
			return result;
		}
	}

	protected class PodStatusChecker extends RestartStatusChecker {

		@Override
		public String id() {
			return "PodStatusChecker";
		}

		@Override
		public String name() {
			return "检测服务启动状态";
		}

		@Override
		boolean checkStatus() throws Exception {
			Long envId = environment.getId();
			Map<String, Integer> config = AdvanceConfigHelper.getRestartPodCheckConfig(envId);
			// Both values are unboxed, so a missing key throws. A retry count of 0 skips the loop
			// and the method returns false.
			int retryTimes = config.get("mc.upgrade.restart.podcheck.retrytimes");
			int interval = config.get("mc.upgrade.restart.podcheck.interval");

			for (int i = 0; i < retryTimes; i++) {
				upgradeLogger.info("Env status checking: " + i);

				List<Map<String, String>> appsStatus = KdCloudOperationService.getKdCloudOperationService()
						.fetchEnvApps(kdCloudOperations, upgradeLogger);

				// An empty or null fetch uses up one attempt and fails on the last one.
				if (appsStatus == null || appsStatus.isEmpty()) {
					if (i == retryTimes - 1) {
						upgradeLogger.error("Env restart failed. Exist some service can not start always.");
						return false;
					}
					// interval is in seconds.
					Thread.sleep(interval * 1000L);
					continue;
				}

				int count = 0;
				for (Map<String, String> appStatus : appsStatus) {
					// 状态2表示服务已启动
					if ("2".equals(appStatus.get("status"))) {
						++count;
					} else {
						upgradeLogger.info(String.format("服务名=%s,状态=%s", appStatus.get("name"),
								KdCloudOperationService.ServiceStatus
										.getStatus(Integer.parseInt(appStatus.get("status")))));
					}
				}

				upgradeLogger.info(String.format("重启进度:%s/%s", count, appsStatus.size()));

				// No sleep follows the last attempt. E.g. retryTimes 3 and interval 10 give at
				// most 3 polls with two 10-second waits.
				if (count != appsStatus.size()) {
					if (i == retryTimes - 1) {
						upgradeLogger.error("Env restart failed. Exist some service can not start always.");
						return false;
					} else {
						Thread.sleep(interval * 1000L);
					}
				} else {
					// Once every service reports started, the result depends only on the
					// environment online check.
					return envChecker.checkOnline();
				}
			}

			// Reached only when retryTimes is 0 or less, because the last iteration always
			// returns.
			return false;
		}
	}
}
