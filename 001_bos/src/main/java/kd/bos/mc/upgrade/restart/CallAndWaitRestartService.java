/*
 * Runs an app restart as two ordered steps, sending the restart command and then checking status,
 * while holding the environment's restart marker. It records start and end times. Subclasses
 * supply the concrete sender and checker. The inner abstract step types bind each step to its
 * child-step progress record, taken from the context's step map under this service's process code.
 */
package kd.bos.mc.upgrade.restart;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.Step;
import kd.bos.mc.core.upgrade.Steps;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.ProgressiveStep;
import kd.bos.mc.upgrade.StepProgressRecord;

import org.slf4j.Logger;

/**
 * 阻塞调用并等待完成的重启服务
 *
 */
public abstract class CallAndWaitRestartService extends AbstractRestartService implements Steps {

	private static final Logger logger = LoggerBuilder.getLogger(CallAndWaitRestartService.class);

	/**
	 * volatile so callers of startTime() and endTime() on other threads see the values written by
	 * execute; both stay 0 until execute reaches them.
	 */
	private volatile long startTime;
	private volatile long endTime;

	final UpgradeLogger upgradeLogger;

	protected JSONObject childSteps;
	private List<Step> steps;

	public CallAndWaitRestartService() {
		final MainUpgradeContext ctx = MainUpgradeContext.get();
		// 子任务进度
		this.childSteps = (JSONObject) ctx.allSteps().get(processCode().getProcessCode());
		this.upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), ProcessCode.APPS_RESTART);
		// envChecker is assigned here, using the target data center chosen by the base
		// constructor.
		this.envChecker = new EnvironmentChecker(environment.getId(), target, upgradeLogger);
	}

	// 发出的重启命令对象
	protected abstract RestartCommandSender sender();

	// 重启状态检查对象
	protected abstract RestartStatusChecker checker();

	public List<Jar> updateItems() {
		return patchInfo.getJarZips();
	}

	public Set<String> updateItemNames() {
		// replaceAll removes every ".zip" occurrence, not just a trailing one, e.g. "a.zip" gives
		// "a".
		return updateItems().stream().map(jar -> jar.getName().replaceAll("\\.zip", ""))
				.collect(Collectors.toSet());
	}

	@Override
	public ProcessCode processCode() {
		return ProcessCode.APPS_RESTART;
	}

	@Override
	public UpgradeLogger upgradeLogger() {
		return upgradeLogger;
	}

	/**
	 * Built lazily once with the sender first, so status checking runs only after the restart
	 * command.
	 */
	public List<Step> steps() {
		if (steps == null) {
			List<Step> res = new LinkedList<>();
			res.add(sender());
			res.add(checker());
			steps = res;
		}
		return steps;
	}

	@Override
	public boolean execute() {
		boolean res = true;
		boolean acquire = false;
		try {
			// Keeps whether the marker was obtained so that the finally block releases it only in
			// that case; the steps run either way.
			acquire = marker.acquire();
			preProcess();
			startTime = System.currentTimeMillis();
			for (Step step : steps()) {
				try {
					// The first step returning false stops the loop; a thrown exception is logged
					// with the step name and also counts as failure.
					res = step.execute();
					if (!res) {
						break;
					}
				} catch (Exception e) {
					upgradeLogger().error(step.name() + "执行异常," + e.getMessage());
					logger.error("step {} execute error.", step.id(), e);
					res = false;
					break;
				}
			}
			// endTime and postProcess also run after a step failure, but not if preProcess throws;
			// in that case startTime keeps its old value.
			endTime = System.currentTimeMillis();
			postProcess();
		} catch (Exception e) {
			upgradeLogger().error(name() + "阶段执行异常," + e.getMessage());
			logger.error("segment {} execute error. ", name(), e);
			res = false;
		} finally {
			if (acquire) {
				marker.release();
			}
		}
		return res;
	}

	public long startTime() {
		return startTime;
	}

	public long endTime() {
		return endTime;
	}

	protected abstract class RestartCommandSender extends ProgressiveStep {

		/**
		 * Built when the sender is instantiated from the RESTART_ENV entry in childSteps, so the
		 * outer constructor must have set childSteps first.
		 */
		private final StepProgressRecord record = new StepProgressRecord(ChildStep.RESTART_ENV,
				childSteps.getJSONObject(ChildStep.RESTART_ENV.number()));

		@Override
		public StepProgressRecord stepProgressRecord() {
			return record;
		}

		abstract boolean sendRestartCommand() throws Exception;

		public boolean doExecute() throws Exception {
			return sendRestartCommand();
		}

		public UpgradeLogger upgradeLogger() {
			return CallAndWaitRestartService.this.upgradeLogger;
		}
	}

	protected abstract class RestartStatusChecker extends ProgressiveStep {

		private final StepProgressRecord record = new StepProgressRecord(ChildStep.CHECK_ENV_STATUS,
				childSteps.getJSONObject(ChildStep.CHECK_ENV_STATUS.number()));

		abstract boolean checkStatus() throws Exception;

		public boolean doExecute() throws Exception {
			return checkStatus();
		}

		@Override
		public StepProgressRecord stepProgressRecord() {
			return record;
		}

		public UpgradeLogger upgradeLogger() {
			// Delegates to the outer service's logger, the same one the sender uses.
			return CallAndWaitRestartService.this.upgradeLogger();
		}
	}
}
