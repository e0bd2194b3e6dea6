/*
 * Base for restart services. At construction it captures the environment and patch info from the
 * current MainUpgradeContext, takes the first patch data center as the target, and makes a restart
 * marker keyed by environment number.
 */
package kd.bos.mc.upgrade.restart;

import kd.bos.mc.core.Marker;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.EnvironmentChecker;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.utils.Markers;

public abstract class AbstractRestartService implements RestartService {

	final Environment environment;
	final Marker marker;
	protected final PatchInfo patchInfo;
	/**
	 * Field initializers run before the constructor body, so ctx is already set when the
	 * constructor reads it.
	 */
	final MainUpgradeContext ctx = MainUpgradeContext.get();
	// 取补丁信息中的第一个数据中心
	final DataCenter target;
	/**
	 * Left null here; a subclass constructor has to assign it.
	 */
	EnvironmentChecker envChecker;

	public AbstractRestartService() {
		this.environment = ctx.environment();
		this.patchInfo = ctx.patchInfo();
		// Throws if the patch lists no data centers; the cast requires the first element to be a
		// DataCenter.
		this.target = (DataCenter) patchInfo.getDataCenters().get(0);
		this.marker = Markers.restartMarker(environment.getEnvNumber());
	}

}
