/*
 * Carries the settings of one upgrade run: environment, data-center id string, package path,
 * execution steps, patch info, and flags for gray, API origin, big-table package and restart mode.
 * The constructors chain into the five-argument one, which resolves the execution steps through
 * UpgradeUtil.getUpgradeConf. The static factories then add patch info and the API or gray flags.
 * Setting non-null patch info also fills the environment and Windows flag. genDcUpgradeParam
 * copies the current values into one cached DCUpgradeParam per instance.
 */
package kd.bos.mc.upgrade;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;

import org.apache.commons.lang3.StringUtils;

public class UpgradeParam implements Serializable {

	private static final long serialVersionUID = -5537268186419783174L;
	private long envId;
	/**
	 * Comma-separated data-center ids, as built in genGrayUpgradeParam by joining the enabled ids.
	 */
	private String datacenterIds;

	/**
	 * 升级安装包路径
	 */
	private String path;
	/**
	 * AppStore产品编码
	 */
	@Deprecated
	private String productNumber;
	private Map<String, String> execSteps;
	private PatchInfo patchInfo;
    private UpgradeModel upgradeModel = UpgradeModel.ALL;
    /** 是否来自api调用 */
	private boolean isFromApi = false;
	/** 是否大表版 */
	private boolean bigTablePack = false;
    /** 是否重启环境 true:重启环境升级方式进行升级, false:重启服务升级方式进行升级 */
    private boolean isRestartEnv = true;
	/** 环境参数 */
	private Environment environment;
    
    /**
     * 系统平台标识
     * false：非windows系统，true：windows系统
     */
    private boolean isWindows;

	/**
	 * Volatile, so a value set by one thread is visible to other threads reading isGrayUpgrade or
	 * getAppGroup.
	 */
	private volatile boolean grayUpgrade;

	private volatile String appGroup;

	/**
	 * 是否全量灰度
	 */
	private boolean allAppGray;

	private String upgradeDc;
	
	/**
	 * 升级类型
	 */
	String upgradeType;

   	
	public UpgradeParam() {

	}

	/**
	 * Path and product number become empty strings here, whereas the factories below pass null.
	 */
	public UpgradeParam(final long envId, String datacenterIds, final Map<String, Object> execSteps) {
		this(envId, datacenterIds, "", "", execSteps);
	}

	public UpgradeParam(final long envId, String datacenterIds, String path, String productNumber) {
		this(envId, datacenterIds, path, productNumber, null);
	}

	public UpgradeParam(final long envId, String datacenterIds, String path, String productNumber, final Map<String, Object> execSteps) {
		this.envId = envId;
		this.datacenterIds = datacenterIds;
		this.path = path;
		this.productNumber = productNumber;
		initSteps(envId, execSteps);
	}


	public static UpgradeParam genSepUpgradeParam(long envId, String datacenterIds, PatchInfo patchInfo, final Map<String, Object> execSteps) {
		final UpgradeParam upgradeParam = new UpgradeParam(envId, datacenterIds, null, null, execSteps);
		// Parameters built here are marked as coming from the API, and setPatchInfo also derives
		// the environment and Windows flag from the patch.
		upgradeParam.setFromApi(true);
		upgradeParam.setPatchInfo(patchInfo);
		return upgradeParam;
	}

	public static UpgradeParam genGrayUpgradeParam(long envId, PatchInfo patchInfo) {
		final Map<String, Object> steps = UpgradeUtil.grayExecuteUnitMap0();
		final Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);
		// Gray runs target every enabled data center of the environment. The ids are joined with
		// commas in the set's iteration order, so ids 1 and 3 give "1,3" or "3,1".
		final UpgradeParam upgradeParam = new UpgradeParam(envId, String.join(",", enableDcIds), null, null, steps);
		upgradeParam.setPatchInfo(patchInfo);
		upgradeParam.setGrayUpgrade(true);
		upgradeParam.setAppGroup(patchInfo.getFirstProductInfo().getAppGroup());
		// The first product's app group is used unless it is null or empty; only then does the
		// patch-level app group apply.
		if (StringUtils.isEmpty(upgradeParam.getAppGroup())) {
			upgradeParam.setAppGroup(patchInfo.getAppGroup());
		}
		return upgradeParam;
	}

	private static Map<String, Object> getSteps() {
		return Arrays.stream(UpgradeUtil.UPGRADE_CONFIGS).collect(Collectors.toMap(k -> k, v -> "false"));
	}

	private void initSteps(final long envId, final Map<String, Object> initialExecSteps) {
		execSteps = UpgradeUtil.getUpgradeConf(envId, initialExecSteps);
	}

	private void initEnvParam(final PatchInfo patchInfo) {
		final Environment environment = patchInfo.getEnvironment();
		// The field must be assigned before isWindowsPlatform runs, because that method reads
		// this.environment rather than its argument.
		this.environment = environment;
		this.isWindows = isWindowsPlatform(environment);
	}

	/**
	 * @see Tools#isWindowsLoaclPath(String) 用于判断环境是否部署在windows平台
	 * @param environment 环境
	 * @return boolean
	 */
	private boolean isWindowsPlatform(Environment environment) {
		// With no environment, the Windows check answers false.
		if (Objects.isNull(environment)) {
			return false;
		}
		return Tools.isWindowsLoaclPath(this.environment.getAppstore_machine_path());
	}

	public Map<String, String> getExecSteps() {
		return execSteps;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public boolean isWindows() {
		return isWindows;
	}

	public void setPatchInfo(PatchInfo patchInfo) {
		this.patchInfo = patchInfo;
		// A null patch clears patchInfo but leaves the environment and isWindows from any earlier
		// call unchanged.
		if (Objects.nonNull(patchInfo)) {
			initEnvParam(patchInfo);
		}
	}

	public PatchInfo getPatchInfo() {
		return patchInfo;
	}

	public boolean isRestartEnv() {
		return isRestartEnv;
	}

	public void setRestartEnv(boolean restartEnv) {
		this.isRestartEnv = restartEnv;
	}

	public void setUpgradeModel(UpgradeModel upgradeModel) {
		this.upgradeModel = upgradeModel;
	}
	public long getEnvId() {
		return envId;
	}
	public String getDatacenterIds() {
		return datacenterIds;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getProductNumber() {
		return productNumber;
	}
	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}
	public UpgradeModel getUpgradeModel() {
		return upgradeModel;
	}

	public boolean isFromApi() {
		return isFromApi;
	}

	public void setFromApi(boolean fromApi) {
		isFromApi = fromApi;
	}

	public boolean isBigTablePack() {
		return bigTablePack;
	}

	public void setBigTablePack(boolean bigTablePack) {
		this.bigTablePack = bigTablePack;
	}
 
	/**
	 * 是否灰度升级
	 */
	public boolean isGrayUpgrade() {
		return grayUpgrade;
	}

	/**
	 * 设置灰度升级
	 */
	public void setGrayUpgrade(boolean grayUpgrade) {
		this.grayUpgrade = grayUpgrade;
	}

	/**
	 * 灰度升级分组
	 */
	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public boolean isAllAppGray() {
		return allAppGray;
	}

	public void setAllAppGray(boolean allAppGray) {
		this.allAppGray = allAppGray;
	}

    /**
     * genDcUpgradeParam only ever uses DCUpgradeParam's class name as the key, so through it the
     * map holds at most one entry.
     */
    private Map<String, DCUpgradeParam> map = new ConcurrentHashMap<>(2);

    public DCUpgradeParam genDcUpgradeParam(final long updateId) {
        // computeIfAbsent builds the object on the first call only. Later calls return that same
        // instance even with another updateId, and changes made to this param afterwards are not
        // copied into it. ConcurrentHashMap makes that first build atomic when callers run at the
        // same time.
        return map.computeIfAbsent(DCUpgradeParam.class.getName(), k -> {
            DCUpgradeParam dcUpgradeParam = new DCUpgradeParam(envId, updateId, patchInfo, isWindows, bigTablePack, upgradeModel);
			dcUpgradeParam.setAppGroup(appGroup);
			dcUpgradeParam.setGrayUpgrade(grayUpgrade);
			dcUpgradeParam.setAllAppGray(allAppGray);
            return dcUpgradeParam;
        });
    }

	public void setUpgradeDc(String upgradeDc) {
		this.upgradeDc = upgradeDc;
	}

	public String getUpgradeDc() {
		return upgradeDc;
	}

	public void setEnvId(long envId) {
		this.envId = envId;
	}

	public void setDatacenterIds(String datacenterIds) {
		this.datacenterIds = datacenterIds;
	}

	public void setExecSteps(Map<String, String> execSteps) {
		this.execSteps = execSteps;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public void setWindows(boolean windows) {
		isWindows = windows;
	}

	public Map<String, DCUpgradeParam> getMap() {
		return map;
	}

	/**
	 * Replacing the map also replaces the cached DCUpgradeParam that genDcUpgradeParam would
	 * return.
	 */
	public void setMap(Map<String, DCUpgradeParam> map) {
		this.map = map;
	}

	public String getUpgradeType() {
		return upgradeType;
	}

	public void setUpgradeType(String upgradeType) {
		this.upgradeType = upgradeType;
	}

	@Override
	public String toString() {
		// Prints only the ids, path, product number, model, flags and steps; patch info,
		// environment and gray settings are left out.
		return "UpgradeParam{" +
				"envId=" + envId +
				", datacenterIds='" + datacenterIds + '\'' +
				", path='" + path + '\'' +
				", productNumber='" + productNumber + '\'' +
				", upgradeModel=" + upgradeModel +
				", isFromApi=" + isFromApi +
				", isBigTable=" + bigTablePack +
				", execSteps=" + execSteps +
				'}';
	}
}
