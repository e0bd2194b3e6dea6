/*
 * Runs the upgrade of one data center on a worker thread. It first fetches access parameters,
 * except for the MC's own data center, and starts an UpgradeStatusExecutor on a pooled thread. It
 * records the UPDATING status, calls the pre-upgrade API and waits for its polled task, then hands
 * each DM segment in order to DataCenterUpgrade.segmentUpgrade. After the segments it may set data
 * center versions. In the finally block it reports the data center to the dispatcher, writes the
 * final status, stops the status executor, adds the id to the shared failed set on failure and
 * counts down the shared latch.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.self.SelfUpgradeService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * @Description: 升级数据中心线程
 */
public class UpgradeDataCenterThread implements Runnable {
	private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeDataCenterThread.class);
	private Long updateId;
	private DataCenter dataCenter;
	private Long dcId;
	private Long envId;
	private Map<String, ProductInfo> productInfoMap;
	/**
	 * Each inner list is one segment, upgraded by one segmentUpgrade call in outer-list order; the
	 * outer list is copied here, while the inner lists are the caller's own.
	 */
	private List<List<DM>> dms = new ArrayList<>();
	/**
	 * Counted down once, at the end of run, whether the upgrade succeeded or failed.
	 */
	private CountDownLatch countDownLatch;
	/**
	 * Shared set that receives the data center id as a string when this thread fails.
	 */
	private Set<String> failedList;
	private UpgradeDispatchInfo upgradeDispatchInfo;
	/**
	 * Handed to modifyUpgradeDataCenterInfo in the finally block; this class never counts it down
	 * itself.
	 */
	private CountDownLatch subLatch;
	private UpgradeModel upgradeModel;
	private PatchInfo patchInfo;
	private DCUpgradeParam dcUpgradeParam;

	/**
	 * dcUpgradeParam is dereferenced at once, so it must not be null; a null dataCenter fails fast
	 * with a NullPointerException, and a null dms leaves an empty list, so run skips the segment
	 * loop.
	 */
	public UpgradeDataCenterThread(DCUpgradeParam dcUpgradeParam, DataCenter dataCenter, List<List<DM>> dms,
								   CountDownLatch countDownLatch, Set<String> failedList,
								   UpgradeDispatchInfo upgradeDispatchInfo, CountDownLatch subLatch) {
		this.dcUpgradeParam=dcUpgradeParam;
		this.updateId = dcUpgradeParam.getUpdateId();
		this.envId=dcUpgradeParam.getEnvId();
		this.dataCenter = Objects.requireNonNull(dataCenter, "目标数据中心为空");
		this.dcId = dataCenter.getCenterId();
		this.productInfoMap=dcUpgradeParam.getPatchInfo().getProductInfo();
		this.countDownLatch = countDownLatch;
		this.upgradeDispatchInfo = upgradeDispatchInfo;
		this.subLatch = subLatch;
		this.upgradeModel=dcUpgradeParam.getUpgradeModel();
		this.patchInfo=dcUpgradeParam.getPatchInfo();
		if (Objects.nonNull(dms)) {
			this.dms.addAll(dms);
		}
		this.failedList = failedList;
	}

	@Override
	public void run() {
		// Set by a failed segment or by any exception; it decides the FAILED status and the
		// failed-set entry in finally.
		boolean haveFailed = false;
		// Stays null if an exception occurs before the executor is built, so finally checks it
		// before stopping it.
		UpgradeStatusExecutor statusExecutor=null;
		try {
			LOGGER.info("begin run setComplete:false");
			upgradeDispatchInfo.setComplete(false);
			// Thrown inside the try, so a missing updateId is reported as a failure by the finally
			// block.
			if (Objects.isNull(updateId)) {
				throw new NullPointerException("升级updateId为空");
			}
			String mserviceUrl = null;
			String accessToken = null;
			String tenantNumber=null;
			// 获取苍穹访问参数
			if (!dcId.equals(Constants.MC_SELF_DATACENTER_ID)) {
				try {
					// An empty config or any exception here is only logged, so the url, token and
					// tenant number stay null and are passed on as null.
					JSONObject configs = MserviceApiUtil.getDCUpgradeConfigs(dataCenter.getTenantId(),dataCenter.getCenterId());
					if(configs.isEmpty()){
						throw new UpdateException("获取苍穹访问参数失败");
					}
					mserviceUrl = (String) configs.get("mserviceUrl");
					accessToken = (String) configs.get("accessToken");
					tenantNumber=(String) configs.get("tenantNumber");
				} catch (Exception ex) {
					LOGGER.error("获取苍穹访问参数失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
				}
			}
			//启动日志线程，需要予以停止
			statusExecutor=new UpgradeStatusExecutor(envId, dcId, patchInfo.getDcsDmCount().get(dcId.toString()));
			statusExecutor.setMServiceUrlAndToken(mserviceUrl,accessToken,tenantNumber);
			String threadName = String.format("update-dc-%s", dcId);
			ThreadPools.executeOnceIncludeRequestContext(threadName, statusExecutor);
			Map<String, Object> kv = new HashMap<>();
			// Start time, UPDATING status and upgrade mode are written before any segment runs.
			kv.put("startTime", System.currentTimeMillis());
			kv.put("status", UpgradeStatus.UPDATING.getStatus());
			kv.put("upgradeModel", upgradeModel.getIntValue());
			UpdateService.updateDcInfo(updateId, dataCenter.getCenterId(), kv);
			int periodCount = dms.size();
			int periodIndex = 0;
			String name = dataCenter.getDcName();
			if (StringUtils.isEmpty(name)) {
				name = "";
			}
			// For the MC's own data center, missing tables are repaired before the segments run;
			// the result is only logged.
			if (Constants.MC_SELF_DATACENTER_ID.equals(dcId)) {
				name = "MC自身数据中心";
				//修复缺失的表
				SelfUpgradeService service = new SelfUpgradeService();
				boolean repair = service.repairMissingTables();
				LOGGER.info("repair missing table result is {}.", repair);
			}
			// Carries the access values for polling the pre-upgrade task; the tenant number is
			// stored under the key tenantAlias.
			HashMap<String,String> params =new HashMap<>();
			params.put("mserviceUrl",mserviceUrl);
			params.put("accessToken",accessToken);
			params.put("tenantAlias",tenantNumber);
			//调用苍穹升级前api
			if(!dcId.equals(Constants.MC_SELF_DATACENTER_ID)){
				// The response goes to handleBeforeDCUpdateResp, which blocks this thread until
				// the polling runner finishes.
				String response=MserviceApiUtil.beforeDCUpgrade(tenantNumber, mserviceUrl,accessToken,
						String.valueOf(updateId),patchInfo.getVer(),patchInfo.getIsv(),
						dcUpgradeParam.getAppGroup(),dcUpgradeParam.isAllAppGray());
				handleBeforeDCUpdateResp(response,params);
			}
			//升级数据中心
			for (List<DM> segDMList : dms) {
				periodIndex++;
				TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
				long period = Calendar.getInstance().getTime().getTime();
				//重置数据中心的升级数量
				int currentDmCount=0;
				for(DM dm:segDMList) {
					String dmUrlStr=dm.getDmUrl();
					if(StringUtils.isNotEmpty(dmUrlStr)) {
						++currentDmCount;
					}
				}
				statusExecutor.setCurrentDmCount(currentDmCount);
				LOGGER.info(String.format("开始数据中心(%s)升级阶段%d/%d...", name, periodIndex, periodCount));
				// On failure, the loop moves on to the next segment for the MC's own data center
				// or when isIgnoreSegFailed(envId) holds. Otherwise it stops the executor and
				// breaks, which skips the remaining segments.
				if (DataCenterUpgrade.getDataCenterUpgrade().segmentUpgrade(dcUpgradeParam, dataCenter, segDMList, mserviceUrl,
						accessToken, tenantNumber, statusExecutor)) {
					LOGGER.info(String.format("数据中心(%s)升级阶段%d/%d成功. Time: %d", name, periodIndex, periodCount,
							(Calendar.getInstance().getTime().getTime() - period)));
				} else {
					haveFailed = true;
					LOGGER.info(String.format("数据中心(%s)升级阶段%d/%d失败. Time: %d", name, periodIndex, periodCount,
							(Calendar.getInstance().getTime().getTime() - period)));
					if (Constants.MC_SELF_DATACENTER_ID.equals(dcId)||UpgradeUtil.isIgnoreSegFailed(envId)) {
						continue;
					}
					LOGGER.info(String.format("数据中心(%s)升级失败中断", name));
					statusExecutor.setStopExecute(true);
					break;
				}
			}
			//设置数据中心版本号
			handleDCUpdateResult();
		}
		catch(Exception e){
			haveFailed = true;
			LOGGER.info(String.format("数据中心[%s]升级线程抛出异常", dcId));
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		finally {
			LOGGER.info("Modifying runningMap...");
			// Runs first in finally, before the status is written or the latch is counted down.
			DataCenterUpgrade.getDataCenterUpgrade().modifyUpgradeDataCenterInfo(upgradeDispatchInfo, dcId, subLatch);
			if (haveFailed) {
				failedList.add(dcId.toString());
				LOGGER.info(String.format("数据中心[%s]升级线程执行失败", dcId));
			} else {
				LOGGER.info(String.format("数据中心[%s]升级线程执行成功", dcId));
			}

			// 更新数据中心升级状态
			UpgradeStatus status = UpgradeStatus.SUCCESS;
			if (haveFailed) {
				status = UpgradeStatus.FAILED;
			} else if (UpdateService.hasWarnStatus(updateId, dcId)) {
				status = UpgradeStatus.WARNING;
			}
			Map<String, Object> kv = new HashMap<>();
			kv.put("status", status.getStatus());
			kv.put("finishTime", System.currentTimeMillis());
			kv.put("upgradeModel", upgradeModel.getIntValue());
			UpdateService.updateDcInfo(updateId, dcId, kv);
			//更新日志,停止日志线程
			if(statusExecutor!=null){
				statusExecutor.setStopExecute(true);
			}
			// 当前数据中心升级线程执行完毕
			countDownLatch.countDown();
		}
	}

	/**
	 * 设置数据中心的版本号
	 */
	private void handleDCUpdateResult(){
		// Big table packs set no version. Otherwise the method builds a map from product number to
		// the URLs of its DMs across all segments, skipping empty URLs; duplicate URLs collapse in
		// the set.
		if (dcUpgradeParam.isBigTablePack()) {
			return;
		}
		Map<String, Set<String>> productMapDms = new HashMap<>();
		for (List<DM> dmList : dms) {
			for (DM dm : dmList) {
				String dmUrl = dm.getDmUrl();
				String productNumber = dm.getProductNumber();
				// 过滤掉没有升级包的产品
				if (StringUtils.isEmpty(dmUrl)) {
					continue;
				}
				Set<String> tmp = productMapDms.computeIfAbsent(productNumber, k -> new HashSet<>());
				tmp.add(dmUrl);
			}
		}
		//蓝绿环境升级，不在此处设置环境版本号
		boolean isBGUpdate = BGUtils.isCurrentGreen(envId);
		//是否环境预升级或者仅数据升级
		boolean isBizUpdate=(upgradeModel==UpgradeModel.PRE_INS_DATA);
		//整个环境分批次升级
		boolean splitDCUpdate=UpgradeUtil.isSplitDCUpdate(envId);
		// Versions are set only when the upgrade is not gray and either neither blue-green nor
		// split-DC applies or the model is PRE_INS_DATA. For example, non-gray, currently green
		// and PRE_INS_DATA sets versions, while the same case with another model does not.
		if(!(dcUpgradeParam.isGrayUpgrade())&&(!(isBGUpdate || splitDCUpdate)||isBizUpdate)){
			DataCenterUpgrade.getDataCenterUpgrade().setDatacenterVersion(updateId,dcId,productMapDms,productInfoMap);
		}
	}

	/**
	 * An empty response does nothing. Otherwise taskid and type "before" are added to params even
	 * when the parsed id is empty. Only a non-empty id starts a DCRebuildLogRunner and waits on
	 * its one-count latch with no timeout. Parse errors, start errors and interruption are caught
	 * and logged, so the upgrade goes on.
	 */
	private void handleBeforeDCUpdateResp(String response,Map<String,String> params) throws InterruptedException {
		if (StringUtils.isNotEmpty(response)) {
			try{
				String beforeTaskId= UpgradeUtil.parseBADCUpgradeTaskId(response);
				params.put("taskid",beforeTaskId);
				params.put("type","before");
				if(StringUtils.isNotEmpty(beforeTaskId)){
					//开启线程进行轮询
					CountDownLatch latch=new CountDownLatch(1);
					//DCRebuildLogRunner 需要的参数是list
					List<JSONObject> poolingInfo=new ArrayList<>();
					// params is serialized and parsed again because the runner takes a list of
					// JSONObject.
					String jsonString = JSON.toJSONString(params);
					poolingInfo.add(JSON.parseObject(jsonString));
					ThreadPools.executeOnce("pollingBeforeDCUpgrade-"+updateId,
							new DCRebuildLogRunner(poolingInfo,latch,new ArrayList<>()));
					latch.await();
				}
			}catch (Exception e){
				/* 解析失败，云环境升级容错 */
				LOGGER.error("invoke beforeDCUpdate api error", e);
			}
		}
	}
}
