/*
 * Contract for the app store update segment: besides segment, process and step behavior, it
 * exposes the patch files to remove and the jars to install.
 */
package kd.bos.mc.upgrade.appstore;

import java.util.List;

import kd.bos.mc.core.upgrade.ProcessAware;
import kd.bos.mc.core.upgrade.Segment;
import kd.bos.mc.core.upgrade.Steps;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.RemoveItem;

public interface AppStoreUpdate extends Segment, ProcessAware, Steps {
    List<RemoveItem> removeItems();
    List<Jar> updateItems();
}
