/*
 * Performs one locked scan of a single environment. It tries the environment's distributed lock
 * without waiting, runs the character scanner's steps in a fixed order, then records the sync time
 * and base URL in the config. When another holder has the lock, the scan is skipped with a
 * warning, and try-with-resources releases the lock either way.
 */
package kd.bos.mc.sec.manager;

import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.ResourceCharacterScanner;

import org.slf4j.Logger;

public class SimpleResourceScanner {

    private static final Logger logger = LoggerBuilder.getLogger(SimpleResourceScanner.class);

    private ResourceCharacterScanner scanner;

    private final long envId;

    private final SecResourceConfig config;

    SimpleResourceScanner(SecResourceConfig config) {
        this.envId = config.getEnvId();
        this.config = config;
    }

    public void scan() {
        try (DLock lock = ResourceScannerManager.getLock(this.envId)) {
            if (lock.tryLock()) {
                // A fresh scanner is built per scan, and close in doScan's finally block disposes
                // of it.
                this.scanner = new ResourceCharacterScanner(this.envId);
                doScan();
            } else {
                logger.warn("try lock failure. envId:{}", this.envId);
            }
        }
    }

    private void doScan() {
        try {
            this.scanner.setEnv();
            this.scanner.scanAppStore();
            this.scanner.scanStaticResource();
            this.scanner.scanSetAppEnvFile();
            this.scanner.uploadProfile();
            // 更新最后一次的同步时间
            this.config.updateLastUpdateTime();
            this.config.updateBaseUrl(this.scanner.getSecBaseUrl());
        } catch (Throwable throwable) {
            logger.error("resource scan error.", throwable);
        } finally {
            close();
        }
    }

    private void close() {
        try {
            this.scanner.close();
        } catch (Throwable throwable) {
            logger.error("close scanner error.", throwable);
        }
    }
}
