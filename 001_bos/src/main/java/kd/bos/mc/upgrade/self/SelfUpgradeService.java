/*
 * Runs the missing-table repair unless its marker row exists, returning true when it is skipped.
 */
package kd.bos.mc.upgrade.self;

public class SelfUpgradeService {

    private final SelfParamsHelper paramsHelper = SelfParamsHelper.getInstance();

    public boolean repairMissingTables() {
        if (!paramsHelper.hasExecutedRepairScript()) {
            return paramsHelper.executeRepairScript();
        }
        return true;
    }
}
