/*
 * Publishes one cluster's configuration to ZooKeeper. The cluster is given by id or by number, and
 * the number is resolved only when no id was sent. A deploy helper built on that cluster's
 * ZooKeeper sender does the publishing. Its result string is returned as data, and failures return
 * code 609 with the message.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.ZookeeperDeployHelper;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 *    提供租户集群发布
 */
@McApiAuth(type = 5)
public class ReleaseClusterService extends McApiService {

    @McApiParam(name = "clusterName", notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNumber;

    /**
     * Bound from the clusterId parameter; 0 marks it as absent.
     */
    @McApiParam(name = "clusterId", notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "id")
    public long envId;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ReleaseClusterService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // Fails only when both clusterName and clusterId are missing.
        if (StringUtil.isEmpty(envNumber) && envId == 0L) {
            return error("请提供envNumber或envId");
        }

        // 通过编码获取集群id
        if (envId == 0L) {
            Long id = EnvironmentService.getEnvironmentId(envNumber);
            if (Objects.isNull(id)) {
                return error("无法获取集群ID");
            } else {
                envId = id;
            }
        }

        try {
            DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(envId);
            ZookeeperDeployHelper deployHelper = new ZookeeperDeployHelper(defaultZookeeperSender);
            String result = deployHelper.deployToZookeeper();
            return success("发布成功", result);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Code 609 distinguishes a failed publish from the earlier validation errors, which
            // use the default error form.
            return error(609, "发布失败：" + e.getMessage());
        }
    }
}
