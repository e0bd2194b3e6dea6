/*
 * Polls the upgrade status of one data center's DM tasks until every expected DM reaches an end
 * state or a stop flag is seen, and writes each result to the upgrade log. Callers build it, set
 * remote access values (not needed for MC self-upgrade), add task ids with their log ids,
 * optionally set a latch and a stage count, then run it on a thread. Each round copies the pending
 * set and queries each task, over HTTPS or by an in-process service call, retrying with growing
 * waits when the query itself fails. Finished tasks leave the pending set and count toward stage
 * and total completion, and tasks still pending at exit are marked failed.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 执行升级状态轮询器
 */
public class UpgradeStatusExecutor implements Runnable {

	/** 待升级任务集(任务id) */
	private volatile Set<String> taskIds = new HashSet<String>();
	/** 任务id与升级记录id的映射 */
	private Map<String, Long> logIdMap = new HashMap<String, Long>();
	/** 数据中心ID */
	private long dataCenterId;
	/** 是否mc自升级 */
	private boolean isMcUpdate = false;
	/** 阶段轮询间隔(毫秒) */
	private int interval = 5000;
	/** 阶段轮询失败重试次数 */
	private int retryCount = 7;
	/** 数据中心dm总数 */
	private int dmCount = 0;
	/** 当前阶段dm总数 */
	private int currentDmCount = 0;
	/** 是否终止工作 */
	private boolean stopExecute = false;
    /** 任务倒计时锁(统计进度用) */
	private CountDownLatch countDownLatch;
	/** dm升级超时时间 */
	private long dmTimeout = 0L;
	/** 已结束dm数量 */
	private Set<String> finishedIds = new HashSet<String>();
	/** 当前阶段已结束dm数量 */
	private Set<String> currentFinishedIds = new HashSet<String>();
	//接口参数
	private String mserviceUrl;
	private String accessToken;
	private String tenantNumber;
	/** 执行类型 p-部署 */
	private String executeType = "p";
	/** 第二个参数为logID */
	private static final String DEFAULT_LOG_ID = "0";
	/** 调用接口-部署或状态 */
	private static final String API = "api/mc/deploy/doDeploy.do?";

	private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeStatusExecutor.class);

	@SuppressWarnings("unused")
	private UpgradeStatusExecutor() {}

	/**
	 * 构造函数
	 *
	 * @param envId 环境id
	 * @param dataCenterId 数据中心id
	 * @param dmCount dm总数
	 */
	public UpgradeStatusExecutor(long envId, long dataCenterId, int dmCount) {
		LOGGER.info(String.format("初始化升级状态轮询器...dcId：%s，升级总DM数：%s", dataCenterId, dmCount));
		this.dataCenterId = dataCenterId;
		// This flag picks the status path: MC self-upgrade goes through the in-process dispatch
		// call, and everything else through the HTTPS API. It also makes setMServiceUrlAndToken
		// ignore its arguments.
		this.isMcUpdate = Constants.MC_SELF_DATACENTER_ID.equals(dataCenterId);
		this.dmCount = dmCount;
		// Compared in updateStatus2DB against the elapsed milliseconds since a DM's upgrade
		// started.
		this.dmTimeout = DataCenterUpgrade.getUpgradeTimeout(envId);
	}

	/**
	 * 重新设定当前阶段dm总数
	 * @param currentDmCount 当前阶段dm数量
	 */
	public void setCurrentDmCount(int currentDmCount) {
		this.currentDmCount = currentDmCount;
		// Stage completion counts only tasks that finish after this call, so the set is emptied
		// whenever a new stage count is given.
		currentFinishedIds.clear();
		LOGGER.info(String.format("当前阶段待升级任务数：%s", currentDmCount));
	}

	/**
	 * 添加待升级任务
	 * @param taskId 待升级dm的taskId
	 */
	public void setTaskId(String taskId) {
		// run copies this set at the start of each round, so a task added mid-round is first
		// polled in the next round.
		this.taskIds.add(taskId);
		LOGGER.info(String.format("任务池新增taskId：%s", taskId));
		LOGGER.info(String.format("当前数据中心待升级任务数：%s", taskIds.size()));
	}

	/**
	 * 根据taskId移除任务
	 * @param taskId 待升级dm的taskId
	 */
	private void removeTaskId(String taskId) {
		this.taskIds.remove(taskId);
		this.logIdMap.remove(taskId);
		LOGGER.info(String.format("任务池移除taskId：%s", taskId));
		LOGGER.info(String.format("当前数据中心待升级任务数：%s", taskIds.size()));
	}

	/**
	 * 设置logId(更新数据库)
	 * @param taskId 升级任务id
	 * @param logId 升级记录id
	 */
	public void setLogIdMap(String taskId, long logId) {
		this.logIdMap.put(taskId, logId);
	}

	/**
	 * 设置终止工作状态
	 * @param stopExecute 是否终止
	 */
	public void setStopExecute(boolean stopExecute) {
		this.stopExecute = stopExecute;
	}

	/**
	 * 设置倒计时开关
	 * @param countDownLatch 倒计时锁
	 */
	public void setCountDownLatch(CountDownLatch countDownLatch) {
		this.countDownLatch = countDownLatch;
	}

	/**
	 * 设置循环间隔(毫秒)
	 * @param interval 循环间隔(毫秒)
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * 设置失败重试次数
	 * @param retryCount 重试次数
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * 设置请求接口类型 部署/执行
	 * @param executeType 请求接口类型(p=部署)
	 */
	public void setExecuteType(String executeType) {
		this.executeType = executeType;
	}

	/**
	 * 设置url和token
	 * @param mserviceUrl 梵钴域名/IP
	 * @param accessToken 梵钴token
	 * @param tenantNumber 梵钴租户编号
	 */
	public void setMServiceUrlAndToken(String mserviceUrl, String accessToken, String tenantNumber) {
		// MC self-upgrade never calls the remote API, so the values are neither checked nor
		// stored.
		if (isMcUpdate) {
			return;
		}
		// Any empty value fails here, before polling starts; run repeats the same check.
		if (StringUtils.isAnyEmpty(mserviceUrl, accessToken, tenantNumber)) {
			throw new UpdateException(
					String.format("访问参数存在空值：[url：%s, token：%s, tenant：%s]", mserviceUrl, accessToken, tenantNumber));
		}
		this.mserviceUrl = mserviceUrl;
		this.accessToken = accessToken;
		this.tenantNumber = tenantNumber;
	}


	/**
	 * 获取待升级任务
	 * @return taskIds 任务集合
	 */
	private Set<String> getTaskIds() {
		return taskIds;
	}

	/**
	 * 获取是否终止工作
	 * @return stopExecute 是否终止
	 */
	public boolean isStopExecute() {
		return stopExecute;
	}

	/**
	 * 获取梵钴请求接口
	 * @return api 待调用的接口
	 */
	private String getApi(String taskIdString) {
		try {
			// Example: task id "abc" gives {"taskid":"abc","logid":"0"}, which is URL-encoded into
			// type=p&params=... and appended directly to mserviceUrl plus API, so the base URL
			// must already end with a slash.
			String params4Query =
					String.format("{\"taskid\":\"%s\",\"logid\":\"%s\"}", taskIdString, UpgradeStatusExecutor.DEFAULT_LOG_ID);
			String params4Api = String.format("type=%s&params=%s",
					executeType, URLEncoder.encode(params4Query, StandardCharsets.UTF_8.name()));
			return mserviceUrl + UpgradeStatusExecutor.API + params4Api;
		} catch (Exception e) {
			throw new UpdateException("拼接请求API失败", e);
		}
	}

	/**
	 * 获取请求头
	 * @return headers 请求头
	 */
	private Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		// The token is sent under both header spellings.
		headers.put("accessToken", accessToken);
		headers.put("access_token", accessToken);
		headers.put("tenantAlias", tenantNumber);
		return headers;
	}

	/**
	 * 轮询状态并重试
	 *
	 * @param taskId 升级唯一标识
	 * @return info 返回信息（状态和日志信息）
	 * @throws Exception 获取状态异常
	 */
	private JSONObject getStatusRetry(String taskId) throws Exception {
		int retryCurrentCount = 0;
		JSONObject info = null;
        // Only an ERROR status causes a retry; any other status, including a null one from an
        // empty status string, ends the loop at once. After retryCount ERROR replies, the last
        // ERROR info is returned. If retryCount is zero or less, no query runs and null is
        // returned.
        while (retryCurrentCount < retryCount) {
        	info = isMcUpdate ? get4MC(taskId) : get4Cosmic(taskId);
        	UpdateStatus status = UpdateStatus.getByStatus(info.getString("status"));
        	if (Objects.nonNull(status) && UpdateStatus.ERROR == status) {
        	    LOGGER.info(String.format("获取状态失败，返回日志数据：%s", info.get("logs")));
        	    retryCurrentCount++;
            	// Waits grow as the square of the attempt number. With the default of 7 attempts,
            	// the waits are 1, 4, 9, 16, 25, 36 and 49 seconds, 140 seconds in all, and the
            	// sleep also follows the last failure.
            	long retryInterval = getRetryInterval(retryCurrentCount);
            	LOGGER.info(String.format("当前已重试%s次，等待%s秒后重试", retryCurrentCount, retryInterval));
            	Thread.sleep(retryInterval * 1000);
			} else {
				break;
			}
		}
        return info;
	}

	/**
	 * 轮询状态(苍穹)
	 *
	 * @param taskIdString 升级唯一标识
	 * @return jsonObject 获取状态json
	 */
	private JSONObject get4Cosmic(String taskIdString) {
		JSONObject res = new JSONObject();
		String api = getApi(taskIdString);
		try {
			String json = HttpsHelper.get(api, getHeaders());
			LOGGER.info(String.format("升级ID[%s]返回数据：%s", taskIdString, json));
			// An empty body is treated like any other failure, so it becomes an ERROR result and
			// not an exception.
			if (StringUtils.isEmpty(json)) {
				throw new Exception("请求返回数据为空");
			}
			JSONObject resp = MserviceApiUtil.getJsonObject(json);
			Boolean success = resp.getBoolean("success");
			if (Objects.isNull(success) || !success) {
				throw new Exception(String.format("请求返回异常：%s", resp));
			}
			// The data field holds a JSON string that is parsed a second time, and the task id is
			// added so the result names its task.
			res = MserviceApiUtil.getJsonObject(resp.getString("data"));
			res.put("taskid", taskIdString);
		} catch (Exception e) {
			String details = ExceptionUtils.getExceptionStackTraceMessage(e);
			LOGGER.error(details);
			String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
			UpdateStatus error = UpdateStatus.ERROR;
			res.put("status", error.getStatus());
			res.put("logs", String.format("%s：%s\n当前API：%s", error.getDescription(), msg, api));
		}
		return res;
	}

	/**
	 * 轮询状态(mc自升级)
	 *
	 * @param taskIdString 升级唯一标识
	 * @return jsonObject 获取状态(返回json)
	 */
	@SuppressWarnings("unchecked")
	private JSONObject get4MC(String taskIdString) {
		JSONObject res = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", executeType);
		// The nested map mirrors the taskid and logid JSON that get4Cosmic sends over HTTP.
		params.put("params", new HashMap<String, Object>() {
			{
				put("taskid", taskIdString);
				put("logid", UpgradeStatusExecutor.DEFAULT_LOG_ID);
			}
		});
		try {
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
					.invokeBOSService("MQDeployService", "deployMC", new Object[] {params});
			LOGGER.info(String.format("升级ID[%s]返回数据：%s", taskIdString, result));
			if (Objects.isNull(result)) {
				throw new Exception("返回数据为空");
			}
			JSONObject resp = new JSONObject(result);
			Boolean success = resp.getBoolean("success");
			if (Objects.isNull(success) || !success) {
				throw new Exception(String.format("请求返回异常：%s", resp));
			}
			// Here data is read as a nested object, unlike the string form parsed in get4Cosmic.
			res = resp.getJSONObject("data");
			res.put("taskid", taskIdString);
		} catch (Exception e) {
			String details = ExceptionUtils.getExceptionStackTraceMessage(e);
			LOGGER.error(details);
			String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
			UpdateStatus error = UpdateStatus.ERROR;
			res.put("status", error.getStatus());
			res.put("logs", String.format("%s：%s\n当前参数：%s", error.getDescription(), msg, JSONObject.toJSONString(params)));
		}
		return res;
	}

	/**
	 * 定时轮询升级状态
	 */
	@Override
	public void run() {
		if (!isMcUpdate && StringUtils.isAnyEmpty(mserviceUrl, accessToken, tenantNumber)) {
			throw new UpdateException("轮询触发器执行中断：未设置苍穹访问参数(setMServiceUrlAndToken)");
		}
		// The local stopExecute hides the field; the field is read through isStopExecute only
		// after each full round.
		boolean stop = false, stopExecute = false;
		Set<String> taskIds = new HashSet<>();
		while (!stop && !stopExecute) {
			// Polling runs over a copy, because removeTaskId changes the shared set while the loop
			// is still running.
			taskIds.clear();
			taskIds.addAll(getTaskIds());
			for (String taskId : taskIds) {
				try {
					JSONObject info = getStatusRetry(taskId);
					// info is null only when retryCount allows no query at all.
					if (Objects.isNull(info)) {
						continue;
					}
					UpdateStatus status = UpdateStatus.getByStatus(info.getString("status"));
					boolean finished = updateStatus2DB(logIdMap.get(taskId), status, info.getBoolean("warn"));
					if (finished) {
						removeTaskId(taskId);
						finishedIds.add(taskId);
						currentFinishedIds.add(taskId);
					}
				} catch (Exception e) {
					LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
			// The check runs every round, so while it holds, the latch is counted down again in
			// each later round.
			if (currentFinishedIds.size() >= currentDmCount && Objects.nonNull(countDownLatch)) {
				countDownLatch.countDown();
			}
			// With a dmCount of 0, the loop ends after its first round.
			stop = finishedIds.size() >= dmCount;
			stopExecute = isStopExecute();
			// There is no sleep after the round that reaches the total.
			if (!stop && interval > 0) {
				try {
					Thread.sleep(interval);
				} catch (Exception e) {
					LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}
		// A last countdown releases a waiting thread even when the stop flag ends the loop before
		// all DMs finish.
		if (Objects.nonNull(countDownLatch)) {
			countDownLatch.countDown();
		}
		LOGGER.info(String.format("数据中心[id=%s]升级结束，已完成dm数：%s", dataCenterId, finishedIds.size()));
		// 只保留仍未结束的任务
		taskIds.retainAll(getTaskIds());
		if (taskIds.size() != 0) {
			LOGGER.info(String.format("未完成dm数：%s，即将全部更新为失败状态", taskIds.size()));
			for (String taskId : taskIds) {
				updateStatus2DB(logIdMap.get(taskId), UpdateStatus.FAILURE, false);
			}
		}
	}

	/**
	 * 更新状态
	 * @param logId 升级内记录ID
	 * @param status 升级状态
	 * @param warn 是否带警告
	 * @return dmFinished 是否升级完成(true=已获取到终态 false=未获取到终态)
	 */
	private boolean updateStatus2DB(long logId, UpdateStatus status, Boolean warn) {
		// A null status means no end state was seen, so the task stays pending.
		if (Objects.isNull(status)) {
			return false;
		}
		boolean dmFinished = true;
		String description = status.getDescription();
		switch (status) {
        case SUCCESS:
        	// A plain success that carries the warn flag is stored as success with warning.
        	if (Objects.nonNull(warn) && warn) {
            	MserviceApiUtil.updateStatus(logId, UpgradeState.SUCCESS_WARNING, description);
			} else {
	            MserviceApiUtil.updateStatus(logId, UpgradeState.SUCCESS, description);
			}
            break;
        case SUCCESS_WARNING:
        	MserviceApiUtil.updateStatus(logId, UpgradeState.SUCCESS_WARNING, description);
            break;
        case FAILURE_OTHER:
        case FAILURE:
        	// Example: with dmTimeout 600000 and a start 700000 ms ago, consume is at least the
        	// timeout, so the result is stored as a timeout error and not a plain error.
        	long startTime = MserviceApiUtil.getDmUpdateStartTime(logId);
        	long consume = System.currentTimeMillis() - startTime;
        	if (consume >= dmTimeout) {
        		MserviceApiUtil.updateStatus(logId, UpgradeState.ERROR_TIMEOUT, (description + "（执行已超时，系统判断失败）"));
			} else {
				MserviceApiUtil.updateStatus(logId, UpgradeState.ERROR, description);
			}
            break;
        // ERROR reaches here only after getStatusRetry has used all its retries, so the task is
        // closed as an error.
        case ERROR:
        	MserviceApiUtil.updateStatus(logId, UpgradeState.ERROR, description);
            break;
        // UPDATING falls here, and the task is polled again in the next round.
        default:
        	dmFinished = false;
        	break;
        }
		return dmFinished;
	}

	/**
	 * 获取重试间隔(秒)
	 * @param currentRetryCount 当前重试次数
	 * @return long 重试间隔
	 */
	private static long getRetryInterval(int currentRetryCount) {
		// Squares the attempt number: 1 gives 1 second, 3 gives 9 seconds.
		return (long) Math.pow(currentRetryCount, 2);
	}

	public enum UpdateStatus {
    	// 升级执行失败
    	FAILURE("0", "升级执行失败！"),
    	// 升级执行成功
    	SUCCESS("1", "升级执行成功！"),
    	// 正在升级
    	UPDATING("2", "正在升级..."),
    	// 升级执行失败
    	FAILURE_OTHER("3", "升级执行失败！"),
    	// 升级执行成功(有警告)
    	SUCCESS_WARNING("5", "升级执行成功(有警告)！"),
    	// 获取状态异常
    	ERROR("-1", "获取状态异常");

        private String status;
        private String description;
        private UpdateStatus(String status, String description) {
            this.status = status;
            this.description = description;
        }
        public String getStatus() {
            return status;
        }
        public String getDescription() {
            return description;
        }

        /**
         * 根据状态获取枚举
         *
         * @param status 状态码
         * @return 枚举实体
         */
        public static UpdateStatus getByStatus(String status) {
            // An empty code gives null, which callers treat as not finished. An unknown non-empty
            // code maps to ERROR, so it is retried and then stored as an error.
            if (StringUtils.isEmpty(status)) {
                return null;
            }
            for (UpdateStatus value : values()) {
                if (status.equals(value.status)) {
                    return value;
                }
            }
            return UpdateStatus.ERROR;
        }
    }


}
