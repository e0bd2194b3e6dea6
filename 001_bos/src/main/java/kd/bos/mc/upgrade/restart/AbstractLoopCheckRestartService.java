package kd.bos.mc.upgrade.restart;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.ProgressiveStep;
import kd.bos.mc.upgrade.StepProgressRecord;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;

import org.slf4j.Logger;

/**
 * 循环检测是否全部服务重启成功。
 *
 */
public abstract class AbstractLoopCheckRestartService extends AbstractRestartService {

	private static final Logger logger = LoggerBuilder.getLogger(AbstractLoopCheckRestartService.class);

	private long startTime;
	private long endTime;
	final JSONObject step;

	public AbstractLoopCheckRestartService(JSONObject step) {
		this.step = step;
	}

	protected abstract LoopCheck loopCheck();

	public long startTime() {
		return startTime;
	}

	public long endTime() {
		return endTime;
	}

	@Override
	public boolean execute() {
		// Stays false unless the marker is acquired and the loop check itself reports success.
		boolean res = false;
		startTime = System.currentTimeMillis();
		boolean acquired = false;
		try {
			// When the marker is not acquired, the check is skipped and execute returns false.
			// Release happens only after a successful acquire.
			acquired = marker.acquire();
			if (acquired) {
				res = loopCheck().execute();
			}
		} catch (Exception e) {
			logger.error("loop check error.", e);
		} finally {
			if (acquired) {
				marker.release();
			}
		}
		// endTime is recorded even when the check failed or threw, so endTime minus startTime
		// always covers the attempt.
		endTime = System.currentTimeMillis();
		return res;
	}

	// 是否全部服务发送重启成功
	protected abstract class LoopCheck extends ProgressiveStep {

		/**
		 * Starts at 1 so the first report is not zero.
		 */
		int progress = 1;

		/**
		 * Successive calls give 6, 11, ..., 96; the next call would give 101, which is capped to
		 * 99, and the value stays 99 from then on.
		 */
		public void addProgress() {
			// 每次进度增加5
			progress = progress + 5;
			// 进度最多到99，以区分完成
			if (progress >= 100) {
				progress = 99;
			}
		}

		public void updateProgress() {
			UpdateService.updateSeqProcessInfo(ctx.updateId(), ProcessCode.TIPS_RESTART.getProcessCode(), progress);
		}

		public UpgradeLogger upgradeLogger() {
			return AbstractLoopCheckRestartService.this.upgradeLogger();
		}

		@Override
		public StepProgressRecord stepProgressRecord() {
			throw new UnsupportedOperationException("not impl");
		}

		@Override
		public void preProcess() {
			// Reported under the checkEnvStatus child step of this service's process code.
			UpgradeSteps.updateUpdatingStep(ctx.updateId(),
					AbstractLoopCheckRestartService.this.processCode().getProcessCode(), "checkEnvStatus", step,
					progress);
		}

		@Override
		public void postProcess() {
			UpgradeSteps.updateSuccessStep(ctx.updateId(),
					AbstractLoopCheckRestartService.this.processCode().getProcessCode(), "checkEnvStatus", step,
					costTime());
		}
	}

}
