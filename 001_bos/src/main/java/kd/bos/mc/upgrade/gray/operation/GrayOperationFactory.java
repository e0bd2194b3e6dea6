/*
 * Chooses between the asynchronous and the direct implementation of release and stop gray, based
 * on one JVM system property.
 */
package kd.bos.mc.upgrade.gray.operation;

import java.util.List;

public class GrayOperationFactory {


    /**
     * Read once when the class initializes. Only the value "true", in any letter case, selects the
     * async classes, and later changes to the property have no effect.
     */
    private static boolean ASYNC = Boolean.parseBoolean(System.getProperty("async.gray", "false"));

    public static ReleaseGrayOperation releaseGray(long envId, String appGroup, List<String> dcIds) {
        return ASYNC ?
                new AsyncReleaseGray(envId, appGroup, dcIds) :
                new ReleaseGray(envId, appGroup, dcIds);
    }

    public static StopGrayOperation stopGray(long envId, String appGroup, List<String> dcIds) {
        return ASYNC ?
                new AsyncStopGray(envId, appGroup, dcIds) :
                new StopGray(envId, appGroup, dcIds);
    }
}
