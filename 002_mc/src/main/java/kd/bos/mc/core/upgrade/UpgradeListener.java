/*
 * Hooks fired when an upgrade starts and ends, called in ascending order.
 */
package kd.bos.mc.core.upgrade;

import kd.bos.mc.core.framework.OrderedListener;

public interface UpgradeListener extends OrderedListener {

    void start();

    void end();
}
