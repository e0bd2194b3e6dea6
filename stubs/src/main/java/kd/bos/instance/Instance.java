// Stand-in for the Cosmic host's Instance: the name of this cluster and app, from settings clusterName and appName.
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return setting("clusterName");
    }

    public static String getAppName() {
        return setting("appName");
    }

    private static String setting(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
