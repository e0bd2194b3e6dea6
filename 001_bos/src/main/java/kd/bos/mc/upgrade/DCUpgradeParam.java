/*
 * Holds the settings for one data-center upgrade run. Identifiers, patch info, platform, the
 * big-table flag and the upgrade mode are set at construction; gray-upgrade settings are filled in
 * later through setters.
 */
package kd.bos.mc.upgrade;

public final class DCUpgradeParam {
	/**
	 * 环境Id
	 */
	private long envId;
	
	/**
	 * 批次Id
	 */
	private long updateId;

	/**
	 * 补丁信息
	 */
	private PatchInfo patchInfo;
	
	/**
	 * 是否是windows服务器
	 */
	private boolean isWindows;
	
	/**
	 * 升级文件里面是否有大表补丁
	 */
	private boolean bigTablePack;
	
	/**
	 * 升级模式
	 */
	private UpgradeModel upgradeModel; 
	
	/**
	 * 是否灰度升级
	 */
	private volatile boolean grayUpgrade;

	/**
	 * 灰度升级的应用分组
	 */
	private volatile String appGroup;

	// 是否所有应用都灰度
	private boolean allAppGray;

	/**
	 * Gray-upgrade fields are not set here; until their setters run they stay false and null.
	 */
	public DCUpgradeParam(long envId, long updateId, PatchInfo patchInfo, boolean isWindows, boolean bigTablePack, UpgradeModel upgradeModel) {
		this.envId = envId;
		this.updateId = updateId;
		this.patchInfo = patchInfo;
		this.isWindows = isWindows;
		this.bigTablePack = bigTablePack;
		this.upgradeModel = upgradeModel;
	}

	public boolean isGrayUpgrade() {
		return grayUpgrade;
	}

	/**
	 * grayUpgrade and appGroup are volatile, so a value set by one thread is seen by threads that
	 * later read it while building upgrade requests.
	 */
	public void setGrayUpgrade(boolean grayUpgrade) {
		this.grayUpgrade = grayUpgrade;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	/**
	 * The only constructor-set field with a setter, so the mode can be changed after construction.
	 */
	public void setUpgradeModel(UpgradeModel upgradeModel) {
		this.upgradeModel = upgradeModel;
	}

	public boolean isBigTablePack() {
		return bigTablePack;
	}

	public long getEnvId() {
		return envId;
	}

	public long getUpdateId() {
		return updateId;
	}

	public PatchInfo getPatchInfo() {
		return patchInfo;
	}

	public boolean isWindows() {
		return isWindows;
	}

	public UpgradeModel getUpgradeModel() {
		return upgradeModel;
	}

	public boolean isAllAppGray() {
		return allAppGray;
	}

	public void setAllAppGray(boolean allAppGray) {
		this.allAppGray = allAppGray;
	}
}
