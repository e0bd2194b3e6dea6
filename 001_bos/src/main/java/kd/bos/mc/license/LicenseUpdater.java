package kd.bos.mc.license;

import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LanguagePusher;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 许可更新后，将租户已获许可的语言同步到集群的所有数据中心
 */
public class LicenseUpdater implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(LicenseUpdater.class);

    private final long tenantId;

    public LicenseUpdater(long tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public void run() {
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        if (Objects.isNull(tenant) || Objects.isNull(tenant.getCluster())) {
            return;
        }
        try {
            new LanguagePusher(tenant).push();
            LOGGER.info(String.format("租户[%s]许可更新，同步语言成功", tenant.getBillNo()));
        } catch (Exception e) {
            LOGGER.error(String.format("租户[%s]许可更新，同步语言失败：%s", tenant.getBillNo(),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }
}
