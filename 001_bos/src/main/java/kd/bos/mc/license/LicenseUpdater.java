/*
 * Runnable that reloads a tenant by id and pushes its languages again through LanguagePusher.
 */
package kd.bos.mc.license;

import java.util.Objects;

import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.LanguagePusher;

/**
 * 许可更新后，按新许可重新下发租户的语言(语言需许可分组授权)
 */
public class LicenseUpdater implements Runnable {

    private final long tenantId;

    public LicenseUpdater(long tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public void run() {
        // The tenant is looked up when the task runs, not when it is created.
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        // 未分配集群的租户无需下发
        if (Objects.isNull(tenant.getCluster())) {
            return;
        }
        new LanguagePusher(tenant).push();
    }
}
