/*
 * Runs and tracks data-center upgrades. segmentUpgrade sends each DM of a segment through
 * upgradeDM, which moves its log row from READY to EXCUTING and returns a task id that is handed
 * to an UpgradeStatusExecutor. segmentUpgrade then waits on a latch bounded by getUpgradeTimeout
 * and checks the log table for rows that did not succeed. setDatacenterVersion afterwards saves
 * product versions, leaving out products whose patches failed. upgradeDataCentersState turns log
 * rows into per-data-center progress entries, and modifyUpgradeDataCenterInfo releases a finished
 * data center's slots in the shared dispatch info. One instance is shared through
 * getDataCenterUpgrade.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * 真正做数据中心升级的地方
 */
public class DataCenterUpgrade {

	private static final Logger LOGGER = LoggerBuilder.gotLogger(DataCenterUpgrade.class);

	/**
	 * volatile so the double-checked locking in getDataCenterUpgrade never hands out a partly
	 * built instance.
	 */
	private static volatile DataCenterUpgrade dataCenterUpgrade;

	public static DataCenterUpgrade getDataCenterUpgrade() {
		if (dataCenterUpgrade == null) {
			synchronized (DataCenterUpgrade.class) {
				if (dataCenterUpgrade == null) {
					dataCenterUpgrade = new DataCenterUpgrade();
				}
			}
		}
		return dataCenterUpgrade;
	}

	/**
	 * Groups log rows by data-center id as a string. Each row becomes one JSON entry, with status
	 * given as the UpgradeState index.
	 */
	public Map<String, JSONArray> upgradeDataCentersState(Long upgradeId, String progress) {
		List<JSONObject> upgrades = UpdateService.getDCUpdateLogs(upgradeId, progress);

		Map<String, JSONArray> res = new HashMap<>();

		for (JSONObject upgrade : upgrades) {
			Long dcId = upgrade.getLong("datacenterid");
			String dcIdStr = String.valueOf(dcId);

			if (Objects.isNull(res.get(dcIdStr))) {
				res.put(dcIdStr, new JSONArray());
			}

			JSONObject data = new JSONObject();
			data.put("dataCenterId", dcIdStr);
			data.put("upgradeId", upgrade.get("excutenumber"));
			data.put("progress", upgrade.getString("progress"));
			data.put("taskid", String.valueOf(upgrade.getLong("id")));
			data.put("status", String.valueOf(UpgradeState.getEnumByEnumName(upgrade.getString("state")).getIndex()));
			data.put("scriptName", FilenameUtils.getName(upgrade.getString("scriptname")));
			Date startTime = upgrade.getDate("starttime");
			Date finishTime = upgrade.getDate("finishtime");
			data.put("startTime", startTime);
			data.put("finishTime", finishTime);
			long elapsedTime = 0L;
			if (Objects.nonNull(startTime)) {
				long start = startTime.getTime();
				// An unfinished task counts up to the current time; a row with no start time
				// reports 0.
				long end = Objects.isNull(finishTime) ? System.currentTimeMillis() : finishTime.getTime();
				elapsedTime = end - start;
			}
			// Whole seconds as a Double, for example 90500 ms gives 90.0.
			data.put("elapsedTime", Double.valueOf(Math.floor(elapsedTime / 1000.0)));

			res.get(dcIdStr).add(data);
		}
		return res;
	}

	/**
	 * Returns true only when no DM send threw and, after the wait, no log row of this segment in
	 * this run is in a state other than SUCCESS or SUCCESS_WARNING.
	 */
	public boolean segmentUpgrade(DCUpgradeParam dcUpgradeParam, DataCenter dataCenter, List<DM> segDMList,
								  String mserviceUrl, String accessToken, String tenantNumber, UpgradeStatusExecutor statusExecutor) {
		Long dataCenterId = dataCenter.getCenterId();
		// One latch per segment, shared with statusExecutor; this method also counts it down when
		// a send fails.
		CountDownLatch countDownLatch = new CountDownLatch(1);
		statusExecutor.setCountDownLatch(countDownLatch);
		Set<Long> logIds4State = new HashSet<>();
		// 标记是否有DM升级失败
		boolean hasFailed = false;
		for (DM dm : segDMList) {
			String originLogId = dm.getLogId();
			// logId可能包含多条记录，以逗号分隔
			LOGGER.info("待升级DM：" + originLogId);
			// Every id in logId is collected for the final state check, including DMs with no URL,
			// which are not sent.
			for (String id : originLogId.split(",")) {
				logIds4State.add(Long.valueOf(id));
			}
			String dmUrl = dm.getDmUrl();
			if (StringUtils.isNotEmpty(dmUrl)) {
				// Only the first id receives status updates and is mapped to the task id; an empty
				// logId gives -1.
				long logId = StringUtils.isEmpty(originLogId) ? -1L : Long.parseLong(originLogId.split(",")[0]);
				try {
					// 解压模式下去掉文件扩展名
					if (UpgradeUtil.isUnzip()) {
						// Example: "dm/pack.zip" becomes "dm/pack" when unzip mode is on.
						dmUrl = dmUrl.substring(0, dmUrl.lastIndexOf('.'));
					}
					if (!dmUrl.startsWith("http") && dcUpgradeParam.isWindows()) {
						// windows协议
						dmUrl = "file:///" + dmUrl;
						dmUrl = dmUrl.replaceAll("\\\\", "/");
					}
					dm.setDmUrl(dmUrl);
					String taskId = upgradeDM(logId, dataCenterId, mserviceUrl, tenantNumber, accessToken, dm, dcUpgradeParam);
					// 记录taskId及其对应的logId
					statusExecutor.setTaskId(taskId);
					statusExecutor.setLogIdMap(taskId, logId);
				} catch (Exception e) {
					// A failed send marks the whole segment failed and writes ERROR with the stack
					// trace to that log row.
					hasFailed = true;
					// 出错计数后直接释放锁
					countDownLatch.countDown();
					String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
					LOGGER.error(errMsg);
					MserviceApiUtil.updateStatus(logId, UpgradeState.ERROR, errMsg);
				}
			}
		}
		// 等待超时时间
		long timeOut = getUpgradeTimeout(dcUpgradeParam.getEnvId());
		try {
			// The await result is only logged. A timeout does not fail the segment by itself; the
			// log-table query decides.
			boolean await = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
			LOGGER.info(String.format("CountDownLatch.await：%s", await));

			// 根据日志表状态再确认是否有未成功的DM
			if (!hasFailed) {
				// Run only when no send failed, since otherwise the result is already false.
				hasFailed = QueryServiceHelper.exists("mc_datacenter_update_log",
						new QFilter[]{
								new QFilter("datacenterid", "=", dataCenterId),
								new QFilter("excutenumber", "=", dcUpgradeParam.getUpdateId()),
								new QFilter("id", "in", logIds4State),
								new QFilter("state", "!=", UpgradeState.SUCCESS.getEnumName()).and(new QFilter("state", "!=", UpgradeState.SUCCESS_WARNING.getEnumName()))
						});
			}
		} catch (InterruptedException e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			LOGGER.error(String.format("线程阻塞等待出错：waitMap key=%s", dcUpgradeParam.getUpdateId()));
		}
		return !hasFailed;
	}

	/**
	 * For the MC environment the configured value is read as milliseconds. Elsewhere dm_timeout is
	 * in minutes, for example "80" gives 4800000 ms.
	 */
	public static long getUpgradeTimeout(long envId) {
		long timeout = Constants.UPGRADE_DEFAULT_TIMEOUT; // 超时默认4800000MS
		if (Constants.MC_SELF_ENV_ID.equals(envId)) {
			String strTimeout = SelfConfService.getMCDMTimeout();
			if (StringUtils.isNotBlank(strTimeout)) {
				timeout = Long.parseLong(strTimeout);
			}
		} else {
			String strTimeout = String.valueOf(EnvironmentService.getUpgradeOption("dm_timeout", envId));
			if (StringUtils.isNotBlank(strTimeout)) {
				timeout = TimeUnit.MINUTES.toMillis(Long.parseLong(strTimeout));
			}
		}
		return timeout;
	}

	/**
	 * Returns the distinct non-empty script names of this run's log rows for the data center that
	 * match the not-success filter; empty when there are none.
	 */
	public Set<String> getErrorDMList(long updateId, long dataCenterId) {
		Set<String> res = new HashSet<>();
		// 从日志表查询未成功的补丁
		DynamicObject[] load = BusinessDataServiceHelper.load("mc_datacenter_update_log", "scriptname",
				new QFilter[] { new QFilter("datacenterid", "=", dataCenterId)
						.and(new QFilter("excutenumber", "=", updateId)
								.and(UpdateService.getNotSuccessDMFilter())) });

		if (ArrayUtils.isNotEmpty(load)) {
			res = Arrays.stream(load)
					.map(d -> d.getString("scriptname"))
					.filter(StringUtils::isNotEmpty)
					.collect(Collectors.toSet());
		}
		return res;
	}

	/**
	 * With no failed rows every product version is saved; otherwise only products without a failed
	 * patch are saved.
	 */
	public void setDatacenterVersion(long updateId, long dataCenterId, Map<String, Set<String>> productMapDms,
			Map<String, ProductInfo> productInfo) {
		Set<String> errorDMList = getErrorDMList(updateId, dataCenterId);
		if (errorDMList.isEmpty()) {
			// 无失败，保存数据中心版本映射
			saveDatacenterVersion(dataCenterId, productInfo);

		} else {
			handleFailedDM(dataCenterId, errorDMList, productMapDms, productInfo);
		}
	}

	private void handleFailedDM(long dataCenterId, Set<String> errorDMList, Map<String, Set<String>> productMapDms,
			Map<String, ProductInfo> productInfo) {
		Set<String> failedProductNumbers = new HashSet<>();
		// 按补丁文件名找出包含失败补丁的产品
		for (Map.Entry<String, Set<String>> entry : productMapDms.entrySet()) {
			final String productNumber = entry.getKey();
			for (String errorDMUrl : errorDMList) {
				// Takes the file name after the last slash or backslash, for example
				// "D:\dm/x\p1.zip" gives "p1.zip". The product is marked failed if any of its DM
				// entries contains that name.
				String[] split = errorDMUrl.split("[\\\\/]+");
				String dmName = split[split.length - 1];
				if (entry.getValue().stream().anyMatch(v -> v.contains(dmName))) {
					failedProductNumbers.add(productNumber);
					break;
				}
			}
		}

		// 选择非失败产品集合
		Map<String, ProductInfo> successProduct = new HashMap<>();
		for (Map.Entry<String, ProductInfo> entry : productInfo.entrySet()) {
			if (!failedProductNumbers.contains(entry.getKey())) {
				successProduct.put(entry.getKey(), entry.getValue());
			}
		}

		// If every product failed, nothing is saved.
		if (successProduct.size() > 0) {
			saveDatacenterVersion(dataCenterId, successProduct);
		}
	}

	/**
	 * Exceptions propagate to segmentUpgrade, which marks the row ERROR.
	 */
	private String upgradeDM(long logId, long dataCenterId, String mserviceUrl, String tenantNumber, String accessToken,
			DM dm, DCUpgradeParam dcUpgradeParam) throws Exception {
		UpgradeModel upgradeModel = dcUpgradeParam.getUpgradeModel();
		// 更新日志表信息为就绪，表示升级任务准备执行
		MserviceApiUtil.updateStatus(logId, UpgradeState.READY, String.format("升级就绪，正在发送升级请求......当前文件：%s", dm.getDmUrl()));
		// 是否解压
		boolean isUnzip = UpgradeUtil.isUnzip();
		// 请求升级，返回taskid，然后更新日志状态为执行中
		JSONObject data;
		// The MC platform's own data center uses the call without service URL, tenant and token.
		if (Constants.MC_SELF_DATACENTER_ID.equals(dataCenterId)) {
			data = MserviceApiUtil.excuteUprade(dm, isUnzip, upgradeModel);
		} else {
			data = MserviceApiUtil.excuteUprade(mserviceUrl, tenantNumber, accessToken, dm, isUnzip, dcUpgradeParam);
		}
		String taskId = String.valueOf(data.get("taskid"));
		String traceId = data.getString("traceId");
		String logStr = "";
		// The traceId and gray-upgrade settings, when present, prefix the EXCUTING message written
		// with the task id.
		if (StringUtils.isNotEmpty(traceId)) {
			logStr = "traceId=" + traceId + "\n";
			logStr = logStr + ".........................\n";
		}
		if (dcUpgradeParam.isGrayUpgrade()) {
			logStr = logStr + String.format("grayUpgrade, appGroup: %s, allAppGray: %s \n",
					dcUpgradeParam.getAppGroup(), dcUpgradeParam.isAllAppGray());
		}
		MserviceApiUtil.updateTaskId(logId, taskId, UpgradeState.EXCUTING,
				String.format("%s升级请求已响应，返回taskid: %s，等待消费......", logStr, taskId));
		MserviceApiUtil.updateLog(logId, String.format("当前升级模式%s:%s", upgradeModel, upgradeModel.getIntValue()), null, 0L);
		return taskId;
	}

	/**
	 * Saves one version record per product entry; the map keys are not used.
	 */
	public void saveDatacenterVersion(long dataCenterId, Map<String, ProductInfo> successProductInfo) {
		for (Map.Entry<String, ProductInfo> entry : successProductInfo.entrySet()) {
			VersionRecordService.saveVersion(dataCenterId, entry.getValue());
		}
	}
	
	/**
	 * 修改升级任务的信息
	 */
	public void modifyUpgradeDataCenterInfo(UpgradeDispatchInfo upgradeDispatchInfo, Long centerId, CountDownLatch subLatch) {
		// Expects map to hold centerId with a true entry, and runningMap to hold each of that
		// entry's keys, since the decrement unboxes runningMap's value. Each key's running count
		// drops by one, for example 3 becomes 2. The dispatch info is then marked complete, the
		// center is removed and subLatch is counted down.
		ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = upgradeDispatchInfo.getMap();
		ConcurrentMap<String, Integer> runningMap = upgradeDispatchInfo.getRunningMap();

		for (Map.Entry<String, Integer> dsMap : map.get(centerId).get(true).entrySet()) {
			runningMap.put(dsMap.getKey(), runningMap.get(dsMap.getKey()) - 1);
		}
		runningMap.forEach((u, v) -> LOGGER.info(String.format("modify runningMap key = %s, value = %s", u, v)));
		upgradeDispatchInfo.setComplete(true);
		map.remove(centerId);
		subLatch.countDown();
	}
}
