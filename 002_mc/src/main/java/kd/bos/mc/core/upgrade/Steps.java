/*
 * Supplies a list of steps, in list order, for a caller to run.
 */
package kd.bos.mc.core.upgrade;

import java.util.List;

public interface Steps {

    List<Step> steps();
}
