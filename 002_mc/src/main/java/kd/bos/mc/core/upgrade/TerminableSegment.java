/*
 * A segment that can be stopped and can report whether it was.
 */
package kd.bos.mc.core.upgrade;

import kd.bos.mc.core.framework.Terminable;

public interface TerminableSegment extends Terminable, Segment {

    boolean isTerminated();
}
