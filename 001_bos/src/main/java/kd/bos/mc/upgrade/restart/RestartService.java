/*
 * Restart steps are both a Segment and ProcessAware; this interface adds no members of its own.
 */
package kd.bos.mc.upgrade.restart;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;

public interface RestartService extends Segment, ProcessAware {
}
