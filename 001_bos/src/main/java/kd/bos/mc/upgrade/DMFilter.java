/*
 * Drops non-forced DMs whose version is below the data center's recorded version for the same
 * product. It removes them from the given list in place and returns that same list.
 */
package kd.bos.mc.upgrade;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.mc.mode.DM;
import kd.bos.mc.utils.Tools;

public class DMFilter {
	/**
	 * 数据中心无版本记录时的默认版本
	 */
	public static final String DEFAULT_MIN_VER = "0.0.001";

	/**
	 * 只比较当前数据中心的现有版本与补丁版本，去掉版本低于数据中心现有版本的非强制补丁
	 */
	public static <T extends DM> List<T> byDCVersion(List<T> allDM, Map<String, String> dcVersions) {
		Iterator<T> iterator = allDM.iterator();
		
		while (iterator.hasNext()) {
			DM dm = iterator.next();
			if (dm.isForce()) {
				continue;
			}
			String productNumber = dm.getProductNumber();
			String productVersion = dm.getProductVersion();
			String dcOldVer = dcVersions.getOrDefault(productNumber, DEFAULT_MIN_VER);

			// 数据中心无版本记录时，补丁版本以产品版本为准
			if (DEFAULT_MIN_VER.equals(dcOldVer)) {
				// When the product has no entry in dcVersions, the DM's version is overwritten
				// with the product version before the comparison.
				dm.setVer(productVersion);
			}

			if (Tools.compareVersion(dm.getVer(), dcOldVer) < 0) {
				iterator.remove();
			}
		}
		return allDM;
	}
}
