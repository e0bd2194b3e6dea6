/*
 * Polls in an endless loop: each pass lists the environments that have an enable row and builds a
 * config for each. It scans only those with synchronization on and data older than the sync
 * interval, then sleeps before the next pass.
 */
package kd.bos.mc.sec.manager;

import java.util.List;

import kd.bos.log.LoggerBuilder;

import org.slf4j.Logger;

public class ResourceScanRunner implements Runnable {

    private static final Logger logger = LoggerBuilder.gotLogger(ResourceScanRunner.class);

    private static final long LOOP_INTERVAL = 300000L;
    @Override
    public void run() {
        // There is no exit condition, and an interrupt is only logged, so the loop never stops on
        // its own.
        while (true) {
            List<Long> envIds = SecResourceConfig.listEnableSynchronizeEnvIds();
            if (envIds != null && !envIds.isEmpty()) {
                for (Long envId : envIds) {
                    try {
                        SecResourceConfig config = new SecResourceConfig(envId);
                        // 是否启用同步功能以及资源数据是否已过期
                        if (config.isEnableSynchronize() && config.isExpired()) {
                            SimpleResourceScanner scanner = new SimpleResourceScanner(config);
                            scanner.scan();
                        }
                    } catch (RuntimeException e) {
                        // Catching per environment keeps one failing scan from skipping the
                        // remaining environments in this pass.
                        logger.error("scan resource failed, envId: " + envId, e);
                    }
                }
            }
            try {
                // LOOP_INTERVAL is 300000 ms, which is five minutes between passes.
                Thread.sleep(LOOP_INTERVAL);
            } catch (InterruptedException e) {
                logger.error("thread is interrupted.", e);
            }
        }
    }



}
