/*
 * Publishes every stored configuration entry of a set of tenants to ZooKeeper, one node per entry,
 * under the sender's common property path, named tenant number, underscore, key. The first failed
 * write stops the whole batch by throwing a KDException that carries the stack trace; entries
 * already written stay published.
 */
package kd.bos.mc.tenant;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 批量发布租户配置项(数据库中保存的租户配置)
 */
public class TenantConfigBatchSender {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(TenantConfigBatchSender.class);

    private final DefaultZookeeperSender sender;
    private final Set<Long> tenantIds;

    public TenantConfigBatchSender(DefaultZookeeperSender sender, Set<Long> tenantIds) {
        this.sender = sender;
        this.tenantIds = tenantIds;
    }

    public void sendDBConfigBatch() {
        // An empty id set returns before any tenant is loaded.
        if (tenantIds.isEmpty()) {
            return;
        }
        for (DynamicObject tenant : TenantService.loadTenantConf(tenantIds)) {
            String tenantNo = tenant.getString("billno");
            for (DynamicObject config : tenant.getDynamicObjectCollection("entryentity1")) {
                // For example, tenant T01 with the key db.url gives the node path prefix +
                // T01_db.url.
                String path = sender.getCommonPropPath() + tenantNo + "_" + config.getString("key");
                try {
                    sender.setData(path, config.getString("value"));
                } catch (Exception e) {
                    String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                    LOGGER.error(errorStack);
                    ErrorCode error = new ErrorCode(String.valueOf(609), String.format("配置项%s发布zk失败", path));
                    throw new KDException(error, errorStack);
                }
            }
        }
    }
}
