/*
 * Publishes one tenant's configuration entries to the ZooKeeper of environment envId. Each entry
 * goes under the name tenant number, underscore, trimmed key, with the trimmed value. Failures are
 * logged and written to the tenants' operation log rather than thrown to callers.
 */
package kd.bos.mc.tenant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 租户配置项发布：以“租户编码_键”为键发布到集群的zk配置路径
 */
public class TenantConfigSender {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(TenantConfigSender.class);

    private final long envId;
    private final String tenantNo;
    private final DynamicObjectCollection configs;

    /**
     * @param configs 租户配置项(key, value)，已去除键为空的行
     */
    public TenantConfigSender(long envId, String tenantNo, DynamicObjectCollection configs) {
        this.envId = envId;
        this.tenantNo = tenantNo;
        this.configs = configs;
    }

    public void sendConfig() {
        try {
            DefaultZookeeperSender sender = new DefaultZookeeperSender(envId);
            for (DynamicObject config : configs) {
                // Trimming means ' k ' and 'k' publish to the same node. A failure on one entry
                // skips the remaining entries.
                sender.setCommonPropData(tenantNo + "_" + config.getString("key").trim(), config.getString("value").trim());
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_tenants", "发布租户配置", String.format("租户[%s]配置项发布失败：%s", tenantNo, e.getMessage()));
        }
    }
}
