/*
 * Switches a cluster's blue and green clusters on request. The cluster number is resolved to an
 * id, and preValidate throws if blue-green is not enabled, its settings fail the check, or a
 * blue-green upgrade is running. Only after that does the toggle run. Any throwable becomes an
 * error result that includes the cluster number.
 */
package kd.bos.mc.api.service.bluegreen;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;

import org.slf4j.Logger;

/**
 * 蓝绿切换接口
 *
 */
public class BlueGreenSwitchService extends McApiService {

    private static final Logger logger = LoggerBuilder.gotLogger(BlueGreenSwitchService.class);

    @McApiParam
    private String envNum; // 集群编码

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // 接口入参判断
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // 业务逻辑
        try {
            long envId = EnvironmentService.getEnvironmentId(envNum);

            // This must run before the toggle: any failure throws and skips execBGClusterToggle.
            preValidate(envId);
            BGUtils.execBGClusterToggle(envId);
            return success("\u84dd\u7eff\u96c6\u7fa4\u5207\u6362\u6210\u529f");
        } catch (Throwable e) {
            logger.error("blue-green switch error.", e);
            return error("\u84dd\u7eff\u5207\u6362\u5f02\u5e38\uff0c" + e.getMessage() + " \u96c6\u7fa4\u7f16\u7801\uff1a" + envNum);
        }
    }

    // 切换预检查
    private void preValidate(long envId) {
        // Clusters without blue-green are rejected in the else branch; for the rest, the settings
        // check runs before the in-progress check.
        if (BGUtils.isBGDeploy(envId)) {

            // 参数校验
            String msg = BGUtils.checkBGSettings(envId);
            if (StringUtils.isNotEmpty(msg)) {
                throw new RuntimeException(msg);
            }

            if (BGUtils.isBGUpdating(BGUtils.isExistGreenCluster(envId))) {
                throw new RuntimeException("\u73af\u5883\u6b63\u5728\u6267\u884c\u84dd\u7eff\u5347\u7ea7\uff0c\u4e0d\u5141\u8bb8\u6267\u884c\u84dd\u7eff\u5207\u6362\u3002");
            }
        } else {
            throw new RuntimeException("\u96c6\u7fa4\u672a\u914d\u7f6e\u84dd\u7eff\u5347\u7ea7\u4fe1\u606f\uff0c\u65e0\u6cd5\u8fdb\u884c\u84dd\u7eff\u96c6\u7fa4\u5207\u6362\u3002");
        }

    }
}
