/*
 * Lists the upgrade states, each with a Chinese display name and a numeric index. The name lookup
 * ignores case and falls back to WAITING, and the finish-state helpers return success, success
 * with warning, error and timeout error.
 */
package kd.bos.mc.upgrade;

import com.google.common.collect.Lists;

import java.util.List;

public enum UpgradeState {
	SUCCESS("成功", 1), ERROR("失败", 0), EXCUTING("执行中", 2),
	WAITING("等待", 3), READY("就绪", 4), SUCCESS_WARNING("成功(有警告)",5),ERROR_TIMEOUT("失败(超时)", 6);

	private String enumName;
	private int index;

	private UpgradeState(String enumName, int index) {
		this.enumName = enumName;
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	public String getEnumName() {
		return this.enumName;
	}

	@Override
	public String toString() {
		// Renders the name and index, e.g. "成功:1".
		return this.enumName + ":" + this.index;
	}

	/**
	 * An unmatched or null name gives WAITING, not null.
	 */
	public static UpgradeState getEnumByEnumName(String enumName) {
		for (UpgradeState item : UpgradeState.values()) {
			if (item.getEnumName().equalsIgnoreCase(enumName)) {
				return item;
			}
		}
		return WAITING;
	}
	
	public static UpgradeState[] getFinishState() {
		return new UpgradeState[] {SUCCESS, SUCCESS_WARNING, ERROR, ERROR_TIMEOUT};
	}

	public static List<String> getFinishStateDesc() {
		return Lists.newArrayList(SUCCESS.getEnumName(), SUCCESS_WARNING.getEnumName(), ERROR.getEnumName(), ERROR_TIMEOUT.getEnumName());
	}

}
