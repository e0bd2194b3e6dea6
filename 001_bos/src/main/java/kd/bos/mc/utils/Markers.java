/*
 * Creates restart markers for environments, each keyed by environment number and placed under the
 * sender's runtime path.
 */
package kd.bos.mc.utils;

import kd.bos.mc.Constants;
import kd.bos.mc.core.Marker;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.EphemeralMarker;

public class Markers { 

	public static Marker restartMarker (long envId) {
		// The MC's own environment takes its number from the clusterName environment variable
		// instead of a service lookup.
		if (envId == Constants.MC_SELF_ENV_ID) {
			return restartMarker(System.getenv("clusterName"));
		} else {
			String envNumber = EnvironmentService.getEnvNumber(envId);
			return restartMarker(envNumber);
		}
	}

	public static Marker restartMarker (String envNum) {
		return new RestartMarker(envNum);
	}

	/**重启标记
	 * 
	 */
	static class RestartMarker extends EphemeralMarker {

		RestartMarker(String envNum) {
			super(envNum);
		}
		
		@Override
		public String getPath() {
			// e.g. envNum "dev" gives the runtime path followed by "__marker__/restart/dev".
			return sender.runtimePath() + "__marker__/restart/" + envNum ;
		}
	}
	
}
