/*
 * A stoppable upgrade run, identified by an update id and carrying a start time.
 */
package kd.bos.mc.core.upgrade;

import kd.bos.mc.core.framework.Terminable;

public interface Upgrade extends Terminable {

    long updateId();

    long startTime();
}
