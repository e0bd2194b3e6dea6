/*
 * An identified, named unit of work that executes, reports success and logs.
 */
package kd.bos.mc.core.upgrade;

public interface Step {

    String id();

    String name();

    boolean execute();

    boolean success();

    UpgradeLogger upgradeLogger();
}
