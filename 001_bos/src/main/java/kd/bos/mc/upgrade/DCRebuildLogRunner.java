/*
 * Polls the upgrade-log service for a list of data-center tasks until each task reaches a final
 * status or the round limit is hit, then releases a shared latch. run repeats rounds with a sleep
 * between them. In each round callApi calls the before- or after-upgrade log endpoint for every
 * item, chosen by the item's type. It removes items that have finished or failed and adds failed
 * data-center names to the shared failedList. The caller's pollingInfo list is emptied in place,
 * and the finally block counts the latch down once per runner.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class DCRebuildLogRunner implements Runnable {
	private static final Logger LOGGER = LoggerBuilder.gotLogger(DCRebuildLogRunner.class);
	/**
	 * Static and reassigned for each item in callApi: 3000 ms for type "before" and 30000 ms
	 * otherwise. The last item polled in a round therefore sets the next sleep for every runner.
	 */
	private static long DEFAULT_WAIT_TIME = 30000L;
	private static final int MAX_RETRY_COUNT = 120;
	/**
	 * 轮询信息，每项包括
	 * tenantAlias, mserviceUrl, accessToken,
	 * taskid, type, dcName
	 */
	private List<JSONObject> pollingInfo;

	private CountDownLatch latch;
	/**
	 * 失败的数据中心名称
	 */
	private List<String> failedList;
	
	private DCRebuildLogRunner() {}
	
	public DCRebuildLogRunner(List<JSONObject> pollingInfo, CountDownLatch latch, List<String> failedList) {
		this.pollingInfo = pollingInfo;
		this.latch = latch;
		this.failedList = failedList;
	}
	@Override
	public void run() {
		int count = 0;
		try {
			// At most 120 rounds. With the 30000 ms interval that is at least an hour of sleeping,
			// and with 3000 ms at least six minutes.
			while (!pollingInfo.isEmpty() && count < MAX_RETRY_COUNT) {
				callApi(pollingInfo);
				// 等待下次轮询
				Thread.sleep(DEFAULT_WAIT_TIME);
				// 在没轮询完之前可能会超时，用于控制超时
				count += 1;
			}
		} catch (Exception ex) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
		} finally {
			// Counted down even when an exception ends polling early, so the thread waiting on the
			// latch is released either way.
			latch.countDown();
		}
	}
	
	private void callApi(List<JSONObject> pollingInfo) {
		Iterator<JSONObject> iterator = pollingInfo.iterator();
		
		while (iterator.hasNext()) {
			JSONObject info = iterator.next();
			String tenantAlias = info.getString("tenantAlias");
			String mserviceUrl = info.getString("mserviceUrl");			
			String accessToken = info.getString("accessToken");
			String taskId = info.getString("taskid");
			String type = info.getString("type");
			String dcName = info.getString("dcName");
			
			String resp;
			try {
				if ("before".equals(type)) {
					DEFAULT_WAIT_TIME = 3000L; // 升级前轮询间隔，时间单位：毫秒
					resp = MserviceApiUtil.getBeforeDcUpgradeLog(tenantAlias, mserviceUrl, accessToken, taskId, 0L);
				} else {
					DEFAULT_WAIT_TIME = 30000L; // 升级后轮询间隔，时间单位：毫秒
					resp = MserviceApiUtil.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken, taskId, 0L);
				}
				
			} catch (Exception e) {
				resp = ExceptionUtils.getExceptionStackTraceMessage(e);
				LOGGER.error(String.format("升级前后轮询调用异常：%s", resp));
				// A call that throws drops the item and counts its data center as failed.
				iterator.remove();
				this.failedList.add(dcName);
				continue;
			}
			LOGGER.info(String.format("升级前后轮询返回数据：%s", resp));
			
			JSONObject respObj = JSON.parseObject(resp);
			if (respObj.getBoolean("success")) {
				String data = respObj.getString("data");
				int status = parseDataStatus(data);
				// Status 2 keeps the item for the next round. Any other status removes it, and
				// only status 0 also records dcName as failed.
				if (status != 2) {
					LOGGER.info(String.format("升级前后轮询返回值：%s", data));
					iterator.remove();
					if (status == 0) {
						this.failedList.add(dcName);
					}
				}
				
			} else {
				// An unsuccessful response drops the item without adding it to failedList.
				LOGGER.error(String.format("parse resp error, remove this item -> %s", resp));
				iterator.remove();
			}
		}
	}

	private int parseDataStatus(String data) {
		JSONObject dataObj = JSON.parseObject(data);
		return dataObj.getInteger("status");
	}
}
