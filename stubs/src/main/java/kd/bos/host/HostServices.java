// Host internal: the platform (BOS) services of this process that DispatchServiceHelper calls, by service name.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostServices {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("MQDeployService", new MQDeployService());
    }

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static Object get(String name) {
        return SERVICES.get(name);
    }
}
