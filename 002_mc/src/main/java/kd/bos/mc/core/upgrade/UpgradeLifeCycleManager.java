/*
 * Tracks upgrade runs process-wide through static state: a registry of live upgrades keyed by
 * update id, and listeners told when an upgrade starts or ends. start and end call every listener
 * in ascending order, logging and swallowing each listener's exception so one failure does not
 * stop the rest. The built-in counter listener keeps the count that active() returns. Callers must
 * therefore pair each start with an end, or the count drifts.
 */
package kd.bos.mc.core.upgrade;

import com.google.common.collect.Ordering;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

public class UpgradeLifeCycleManager {

    private static final Logger logger = LoggerBuilder.getLogger(UpgradeLifeCycleManager.class);

    private final static AtomicLong current = new AtomicLong();

    private final static Set<UpgradeListener> listeners = new CopyOnWriteArraySet<>();

    private final static Map<Long, Upgrade> executions = new ConcurrentHashMap<>();

    static {
        // Added at class load, so the counter is in place before any start or end call.
        listeners.add(new UpgradeCounter());
    }

    public static long active() {
        return current.get();
    }

    public static void register(Upgrade upgrade) {
        // A second registration under the same id replaces the first.
        executions.put(upgrade.updateId(), upgrade);
    }

    public static void unregister(Long updateId) {
        executions.remove(updateId);
    }

    public static void start() {
        // A sorted copy is taken on each call because the set itself keeps no order.
        Ordering.natural().sortedCopy(listeners).forEach(l -> {
            try {
                l.start();
            } catch (Exception e) {
                logger.error(l.getClass().getName(), e);
            }
        });
    }

    public static void end() {
        Ordering.natural().sortedCopy(listeners).forEach(l -> {
            try {
                l.end();
            } catch (Exception e) {
                logger.error(l.getClass().getName(), e);
            }
        });
    }

    private static class UpgradeCounter implements UpgradeListener {

        private final static int ORDER = 100;

        @Override
        public void start() {
            current.incrementAndGet();
        }

        @Override
        public void end() {
            current.decrementAndGet();
        }

        @Override
        public int order() {
            return ORDER;
        }
    }
}
