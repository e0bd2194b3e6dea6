// Stand-in for the Cosmic host's SystemProperties: the JVM's system properties.
package kd.bos.util;

public class SystemProperties {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
