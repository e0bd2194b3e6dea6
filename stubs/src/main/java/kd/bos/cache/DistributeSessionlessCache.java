// Stand-in for the Cosmic host's DistributeSessionlessCache (redis in the host): an in-process key/value cache with timeouts in seconds.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, int timeoutSeconds) {
            this.value = value;
            this.expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Entry(value, timeoutSeconds));
    }

    /** 按类型整体存放一组键值 */
    public void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
        entries.put(type, new Entry(new HashMap<>(keyValues), timeoutSeconds));
    }

    public String get(String key) {
        Object value = live(key);
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String type) {
        Object value = live(type);
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<>();
    }

    public void remove(String key) {
        entries.remove(key);
    }

    private Object live(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expireAt < System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return e.value;
    }
}
