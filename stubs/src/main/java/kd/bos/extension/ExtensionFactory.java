// Stand-in for the Cosmic host's ExtensionFactory: customer extensions of an extension point, by name.
// Extensions are handed in by outside code; this host has none registered, so lookups find nothing, as when absent.
package kd.bos.extension;

import java.util.HashMap;
import java.util.Map;

public class ExtensionFactory<T> {

    private ExtensionFactory() {
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>();
    }

    /** 未注册的扩展返回 null */
    public T getExtension(String name) {
        return null;
    }

    public Map<String, Class<?>> getExtensionClasses() {
        return new HashMap<>();
    }
}
