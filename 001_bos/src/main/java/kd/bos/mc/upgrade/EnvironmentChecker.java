/*
 * Polls whether an environment's web service answers for one data center, treating a successful
 * access-token request through the mservice API as online. checkOnline retries up to twenty times,
 * twenty seconds apart. Once the service is online, it waits a further redundancy period before
 * returning true, and it logs progress to the supplied UpgradeLogger.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 校验环境是否在线
 */
public class EnvironmentChecker {
    private static final Logger logger = LoggerBuilder.getLogger(EnvironmentChecker.class);
    /**
     * With 20 attempts and no wait after the last one, a target that never comes up is abandoned
     * after 19 waits: about 380 seconds plus request time.
     */
    private static final int RETRY_TIMES = 20;
    private static final long RETRY_INTERVAL = 20_000L;

    private static final int DEFAULT_REDUNDANCY_TIME = 60;

    private final long envId;
    private final UpgradeLogger upgradeLogger;
    private final DataCenter target;

    public EnvironmentChecker(long envId, DataCenter target, UpgradeLogger upgradeLogger) {
        this.envId = envId;
        this.target = target;
        this.upgradeLogger = upgradeLogger;
    }

    public boolean checkOnline() {
        return checkOnline(DEFAULT_REDUNDANCY_TIME);
    }

    public boolean checkOnline(int redundancyTime) {
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        String tenantNumber = TenantService.getNumber(target.getTenantId());
        String dataCenterId = String.valueOf(target.getCenterId());
        try {
            for (int j = 0; j < RETRY_TIMES; j++) {
                upgradeLogger.info("第" + (j + 1) + "次尝试获取苍穹状态。");
                if (isEnvWebOnline(mserviceUrl, dataCenterId, tenantNumber)) {
                    // After the first successful check, it sleeps redundancyTime seconds. The cast
                    // makes the millisecond product use long arithmetic, so 60 becomes 60000 ms.
                    upgradeLogger.info(String.format("等待%s秒后执行下一阶段操作。", redundancyTime));
                    //冗余等待redundancyTime秒
                    Thread.sleep(((long) redundancyTime) * 1000);
                    return true;
                } else {
                    // The last attempt returns false immediately instead of sleeping another
                    // interval.
                    if (j == RETRY_TIMES - 1) {
                        upgradeLogger.error("获取苍穹状态失败。");
                        return false;
                    }
                    Thread.sleep(RETRY_INTERVAL);
                }
            }
            // Reached only if RETRY_TIMES were not positive, since the final iteration always
            // returns.
            return false;
        } catch (InterruptedException e) {
            logger.error("check online error.", e);
            upgradeLogger.error("thread is interrupted.");
            return false;
        }
    }


    /**
     * 检查环境是否在线
     *
     * @param serviceUrl       mservice地址
     * @param accountId        苍穹的accountId
     * @param tenantNumber     租户编码
     * @return 是否在线
     */
    private boolean isEnvWebOnline(String serviceUrl, String accountId, String tenantNumber) {
        try {
            // The data center id is passed in the account-id position. Any exception from this
            // call counts as offline, not only a network failure, and its stack trace goes to the
            // upgrade log.
            MserviceApiUtil.getAccessToken(serviceUrl, tenantNumber, accountId, true);
            upgradeLogger.info("获取苍穹状态成功。");
            return true;
        } catch (Exception e) {
            upgradeLogger.info("尝试获取苍穹状态失败。");
            upgradeLogger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
    }

}
