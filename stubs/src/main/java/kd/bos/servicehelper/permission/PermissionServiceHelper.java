// Stand-in for the Cosmic host's permission PermissionServiceHelper: this host keeps no platform permission cache,
// so clearing it has nothing to drop (MC's own permissions live in its tables).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static void clearAllCache() {
    }
}
