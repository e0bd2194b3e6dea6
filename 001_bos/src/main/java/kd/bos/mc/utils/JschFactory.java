/*
 * Creates a JschUtils for a machine, sets its timeout and connects it before returning it, turning
 * a JSchException into a KDException carrying ERROR_JSCH_EX.
 */
package kd.bos.mc.utils;

import com.jcraft.jsch.JSchException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.mode.Machine;

/**
 * JSCH工厂
 *
 */
public class JschFactory {

	public static JschUtils getJschUtils(Machine machine) {
		// Default timeout is 60 * 1000 = 60000.
		return getJschUtils(machine, 60 * 1000);
	}

	public static JschUtils getJschUtils(Machine machine, int timeout) {
		JschUtils jschUtils = new JschUtils(machine);
		jschUtils.setTimeout(timeout);
		try {
			jschUtils.connect();
		} catch (JSchException e) {
			throw new KDException(e, new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_JSCH_EX), e.getMessage()));
		}
		return jschUtils;

	}

}
