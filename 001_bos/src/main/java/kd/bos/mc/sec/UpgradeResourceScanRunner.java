/*
 * Runs a background resource scan for one environment under the lock ResourceScannerManager gives
 * for that environment. The set-app-env file is always scanned. The app store and static resources
 * are scanned only when their flags are set. If either was scanned, the profile is uploaded and
 * the stored last update time and base URL are refreshed.
 */
package kd.bos.mc.sec;

import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.manager.ResourceScannerManager;
import kd.bos.mc.sec.manager.SecResourceConfig;

import org.slf4j.Logger;

public class UpgradeResourceScanRunner implements Runnable {

    private final static Logger logger = LoggerBuilder.getLogger(UpgradeResourceScanRunner.class);

    private final long envId;
    private final boolean appStore;
    private final boolean staticResource;

    public UpgradeResourceScanRunner(long envId, boolean appStore, boolean staticResource) {
        this.envId = envId;
        this.appStore = appStore;
        this.staticResource = staticResource;
    }

    @Override
    public void run() {
        // try-with-resources closes the lock on every path. If it is not acquired within the
        // timeout, the scan is skipped and only a warning is logged.
        try (DLock lock = ResourceScannerManager.getLock(envId)) {
            // 最多等待5分钟
            if (lock.tryLock(ResourceScannerManager.TRY_LOCK_TIMEOUT)) {
                doScan();
            } else {
                logger.warn("try lock timeout. envId:{}", envId);
            }
        }
    }

    private void doScan() {
        ResourceCharacterScanner scanner = null;
        try {
            scanner = new ResourceCharacterScanner(envId);
            scanner.setEnv();
            scanner.scanSetAppEnvFile();
            if (appStore) {
                scanner.scanAppStore();
            }

            if (staticResource) {
                scanner.scanStaticResource();
            }

            // 有扫描时更新描述文件
            if (appStore || staticResource) {
                scanner.uploadProfile();

                // 上传profile文件后更新扫描结束时间和开发资源地址
                SecResourceConfig config = new SecResourceConfig(envId);
                config.updateLastUpdateTime();
                config.updateBaseUrl(scanner.getSecBaseUrl());
            }

        } catch (Exception e) {
            logger.error("scan resource character failure.", e);
        }finally {
            // scanner is null only when its constructor threw.
            if (scanner != null) {
                scanner.close();
            }
        }
    }
}
