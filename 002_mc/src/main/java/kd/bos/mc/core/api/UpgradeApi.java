/*
 * Upgrade contract; adds nothing beyond the rebuild calls it inherits.
 */
package kd.bos.mc.core.api;

public interface UpgradeApi extends RebuildApi, CosmicWebApi {

}
