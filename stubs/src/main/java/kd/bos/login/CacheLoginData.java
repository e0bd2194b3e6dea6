// Stand-in for the Cosmic host's CacheLoginData: sign-in data (sessions per user, sign-in locks), kept in process by type and key.
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLoginData {

    private static final Map<String, Map<String, String>> DATA = new ConcurrentHashMap<>();

    public static String getAttribute(String type, String key) {
        Map<String, String> values = DATA.get(type);
        return values == null || key == null ? null : values.get(key);
    }

    public static void setAttribute(String type, String key, String value) {
        DATA.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void remove(String type, String key) {
        Map<String, String> values = DATA.get(type);
        if (values != null && key != null) {
            values.remove(key);
        }
    }
}
