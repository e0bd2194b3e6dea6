/*
 * Chooses the DM comparator for an environment: the MC platform's own environment gets
 * SelfDMComparator, and others get DefaultDMComparator.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.utils.CommonUtils;

public class DMComparatorFactory {
	
	public static DMComparator comparator(long envId) {
		// mc平台自身环境使用单独的比较器
		return CommonUtils.isMCEnv(envId) ? selfComparator() : new DefaultDMComparator(envId);
	}
	
	/**
	 * Skips the MC-environment check.
	 */
	public static DMComparator comparator(long envId, boolean isParallel) {
		return new DefaultDMComparator(envId, isParallel);
	}
	
	public static SelfDMComparator selfComparator() {
		return new SelfDMComparator();
	}

}
