/*
 * Describes a named unit of upgrade work with start and end times, tied to a process code and its
 * own logger.
 */
package kd.bos.mc.core.upgrade;

import kd.bos.mc.upgrade.ProcessCode;

public interface Segment {

    String name();

    long startTime();

    long endTime();

    boolean execute();

    UpgradeLogger upgradeLogger();

    ProcessCode processCode();
}
