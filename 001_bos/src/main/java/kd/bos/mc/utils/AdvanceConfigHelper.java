/*
 * Reads advanced settings for one environment from the T_MC_ADVANCECONF table and turns them into
 * typed values with fallbacks. An instance loads every row for its environment once, in the
 * constructor, and answers later lookups from that map. The static methods query the database
 * again on each call. Several instance switches ignore stored values and return fixed results when
 * CommonUtils.isMCEnv reports the environment as MC itself. DEFAULT_MAP holds default strings
 * built at class load; none of the getters here read it.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;

import org.slf4j.Logger;

public class AdvanceConfigHelper {
  private static final Logger logger = LoggerBuilder.gotLogger(AdvanceConfigHelper.class);
  private static final int DEFAULT_MAX_QUEUE = 3;

  /** 原地升级重构模式 */
  public static final String KEY_REBUILD_MODE = "mc.upgrade.rebuild.mode";
  /** 原地升级并行重构数量 */
  public static final String KEY_REBUILD_PARALLEL_SIZE = "mc.upgrade.rebuild.parallel.size";
  /** 原地升级重构超时时间 */
  public static final String KEY_REBUILD_TIMEOUT = "mc.upgrade.rebuild.timeout";
  /** 原地升级重构并行数量监控轮询间隔 */
  public static final String KEY_REBUILD_INTERVAL = "mc.upgrade.rebuild.interval";

  private static final String SQL_SINGLE_CONFIG = "SELECT FADVANCEVALUE FROM T_MC_ADVANCECONF  WHERE FID = ? AND FADVANCEKEY = ?;";
  private static final String SQL_CONFIGS = "SELECT FADVANCEVALUE,FADVANCEKEY  FROM T_MC_ADVANCECONF  WHERE FID = ? ;";

  /**
   * Built once during class initialisation; each later call of defaultConfigMap returns a new,
   * separate map.
   */
  public static final Map<String, String> DEFAULT_MAP = defaultConfigMap();

  private Map<String, String> configMap;
  private long envId;

  /**
   * 初始化环境配置，一次性读取所有的配置
   * 
   * @param envId 环境ID
   */
  public AdvanceConfigHelper(long envId) {
    this.envId = envId;
    // The constructor takes a snapshot, so rows changed after construction are not seen by this
    // instance, and a query failure propagates out of the constructor.
    this.configMap = queryConfigs(envId);
  }

  public Map<String, String> getConfigMap() {
    return configMap;
  }

  public String getConfig(String key) {
    String v = configMap.get(key);
    // Only the two string getters trim; the boolean and numeric getters below parse the raw stored
    // text.
    return v == null ? null : v.trim();
  }

  public String getConfig(String key, String defaultValue) {
    String v = configMap.get(key);
    return v == null ? defaultValue : v.trim();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String v = configMap.get(key);
    // Boolean.parseBoolean returns true only for "true" in any letter case. Any other stored
    // value, such as "yes" or an empty string, gives false rather than defaultValue.
    return v == null ? defaultValue : Boolean.parseBoolean(v);
  }

  public int getInt(String key, int defaultValue) {
    String v = configMap.get(key);
    // A stored value that is not a plain integer, for example " 5" with a space, throws
    // NumberFormatException instead of falling back to defaultValue.
    return v == null ? defaultValue : Integer.parseInt(v);
  }

  public long getLong(String key, long defaultValue) {
    String v = configMap.get(key);
    return v == null ? defaultValue : Long.parseLong(v);
  }

  public int getRebuildMode() {
    return getInt(KEY_REBUILD_MODE, 0);
  }

  public static int getRebuildMode(long envId) {
    String v = queryConfig(envId, KEY_REBUILD_MODE);
    // Runs a new query instead of using a loaded map; a missing row gives mode 0.
    return v == null ? 0 : Integer.parseInt(v);
  }

  /**
   * 获取环境的进行中升级队列上限值
   *
   * @return 环境的进行中升级队列上限值
   */
  public int getMaxQueueSize() {
    // In the MC environment this is always 3, whatever mc.upgrade.maxq holds.
    return CommonUtils.isMCEnv(envId) ? DEFAULT_MAX_QUEUE : getInt("mc.upgrade.maxq", DEFAULT_MAX_QUEUE);
  }

  /**
   * 获取环境的jar包校验开关值
   * 
   * @return 默认false - 关闭jar包校验
   */

  public boolean isJarVerify() {
    // MC环境下始终关闭jar包校验
    return CommonUtils.isMCEnv(envId) ? false : getBoolean("mc.upgrade.jarverify", false);
  }

  /**
   * 获取环境的jar包升级后增量重构开关值 增量元数据重构 - 前提关闭统一重构
   *
   * @return 默认true - 开启增量元数据重构
   */

  public boolean isMetaRebuild() {
    // MC环境下始终关闭增量元数据重构
    return CommonUtils.isMCEnv(envId) ? false : getBoolean("mc.upgrade.metadata", true);
  }

  /**
   * 获取环境的禁用重构配置值
   *
   * @return 默认false - 表示开启重构，反之则关闭
   */
  public boolean isDisableMetaRebuild() {
    // MC环境下始终禁用重构
    return CommonUtils.isMCEnv(envId) ? true : getBoolean("mc.upgrade.disablerebuild", false);
  }

  /**
   * 获取环境的升级忽略失败的分片开启配置值
   *
   * @return 默认false - 表示不忽略
   */
  public boolean isIgnoreSegFailed() {
    // MC环境下始终忽略失败的分片
    return CommonUtils.isMCEnv(envId) ? true : getBoolean("mc.upgrade.ignorefailed", false);

  }

  public boolean isSplitDCUpdate() {
    // In the MC environment this always returns false.
    return CommonUtils.isMCEnv(envId) ? false : getBoolean("mc.upgrade.splitdcupgrade", false);
  }

  /**
   * 获取环境的DeployMgr执行超时配置值，单位毫秒(默认80分钟)
   *
   * @return 默认80分钟
   */
  public long getUpgradeTimeout() {
    try {
      // The MC's own environment id takes its timeout from SelfConfService instead of this table.
      // Any exception on either path, such as an unparsable value, is logged, and the caller gets
      // the default constant.
      return Constants.MC_SELF_ENV_ID.equals(envId) ? Long.parseLong(SelfConfService.getMCDMTimeout())
          : getLong("mc.upgrade.dmtimeout", Constants.UPGRADE_DEFAULT_TIMEOUT);
    } catch (Exception e) {
      logger.error("get upgrade timeout error",e);
      return Constants.UPGRADE_DEFAULT_TIMEOUT;
    }
  }

  /**
   * 获取提交升级单时，升级队列中未执行升级包同步状态而导致的重复无意义包上升级包问题开关值
   * @param envId 环境id
   * @return 默认true- 表示开启，反之则关
   */
  public static boolean isSyncUpgradeState(long envId) {
    String v = queryConfig(envId, "mc.upgrade.syncstate");
    // isNotEmpty treats both a missing row (null) and an empty string as unset, so either one
    // yields true. DEFAULT_MAP lists this key as false.
    if (StringUtils.isNotEmpty(v)) {
      return Boolean.parseBoolean(v);
    }
    return true;
  }

  /**
   * 获取环境的创建升级单前是否需要校验升级包重复度的开关值
   *
   * @return true 表示开启升级前校验，反之则关
   */
  public static boolean validateBeforeUpgrade(Long envId) {
    Object upgradeOption = EnvironmentService.getUpgradeOption("validate_before_upgrade", envId);
    boolean isValidateBeforeUpgrade = true;
    if (upgradeOption != null) {
      // The option must be a Boolean; a value of any other type makes this cast throw
      // ClassCastException.
      isValidateBeforeUpgrade = (boolean) upgradeOption;
    }
    return isValidateBeforeUpgrade;
  }

  public static int getInt(long envId, String key, int defaultValue) {
    String v = queryConfig(envId, key);
    // Each call issues its own single-key query; no result is cached.
    return v == null ? defaultValue : Integer.parseInt(v);
  }

  public static long getLong(long envId, String key, long defaultValue) {
    String v = queryConfig(envId, key);
    return v == null ? defaultValue : Long.parseLong(v);
  }

  /**
   * 获取重启时的pod检测配置
   *
   * @param envId 环境id
   * @return key mc.upgrade.restart.podcheck.interval 值检测间隔 key
   *         mc.upgrade.restart.podcheck.retrytimes 重试次数
   */
  public static Map<String, Integer> getRestartPodCheckConfig(long envId) {
    // A single query fetches both pod-check keys at once.
    String sql =
        "select fadvancekey, fadvancevalue from t_mc_advanceconf where fadvancekey in ('mc.upgrade.restart.podcheck.interval', "
            + "'mc.upgrade.restart.podcheck.retrytimes') and fid = ? ";
    Object[] params = {envId};
    try (DataSet data = DB.queryDataSet("getRestartPodCheckConfig", DBRoute.base, sql, params)) {
      Map<String, Integer> configs = new HashMap<>(2);
      if (data != null && !data.isEmpty()) {
        for (Row datum : data) {
          String advanceKey = datum.getString("fadvancekey");
          int advanceValue;
          try {
            // A value that cannot be read as an integer is treated as 0 instead of failing the
            // whole lookup.
            advanceValue = datum.getInteger("fadvancevalue");
          } catch (Exception ignore) {
            advanceValue = 0;
          }
          // Zero and negative values are skipped, so the defaults below replace them.
          if (advanceValue > 0) {
            configs.put(advanceKey, advanceValue);
          }
        }
      }

      // put default value
      putConfig(configs, "mc.upgrade.restart.podcheck.retrytimes", 10);
      // 默认等待20s
      putConfig(configs, "mc.upgrade.restart.podcheck.interval", 20);

      // The map always holds both keys. For example, stored rows retrytimes=5 and interval=abc
      // give {retrytimes=5, interval=20}.
      return configs;
    }
  }

  /**
   * 生成默认的Map
   * 
   * @return 默认的缓存Map
   */
  public static Map<String, String> defaultConfigMap() {
    // Returns a new map on every call, so callers may change it without affecting DEFAULT_MAP.
    Map<String, String> res = new HashMap<>();
    res.put("mc.upgrade.appstore", String.valueOf(true));
    res.put("mc.upgrade.staticresource", String.valueOf(true));
    res.put("mc.upgrade.clusterrestart", String.valueOf(true));
    res.put("mc.upgrade.jarhotswap", String.valueOf(false));
    res.put("mc.upgrade.datacenter", String.valueOf(true));
    res.put("mc.upgrade.metadata", String.valueOf(true));
    res.put("mc.upgrade.syncstate", String.valueOf(false));
    res.put("mc.upgrade.maxq", String.valueOf(DEFAULT_MAX_QUEUE));
    res.put("mc.upgrade.dmtimeout", String.valueOf(Constants.UPGRADE_DEFAULT_TIMEOUT));
    res.put("mc.upgrade.prioritydm", "");
    res.put("mc.upgrade.disablerebuild", String.valueOf(false));
    res.put("mc.upgrade.ignorefailed", String.valueOf(false));
    res.put("mc.upgrade.splitdcupgrade", String.valueOf(false));
    res.put("mc.upgrade.rebuildparallelsize",String.valueOf(5));
    res.put("mc.upgrade.jarverify", String.valueOf(false));
    return res;
  }

  /**
   * 执行查询数据库，获取环境的配置值
   * 
   * @param envId 环境Id
   * @return 所有环境的配置值：如果无设置，则直接返回
   */
  public static Map<String, String> queryConfigs(long envId) {
    Map<String, String> res = new HashMap<>(16);
    // Returns an empty map, not null, when the environment has no rows.
    try (DataSet ds = DB.queryDataSet("queryAdvanceConfig", DBRoute.base, SQL_CONFIGS, new Object[] {envId});) {
      while (ds.hasNext()) {
        Row r = ds.next();
        // If one key appears in several rows, the last row read wins.
        res.put(r.getString("FADVANCEKEY"), r.getString("FADVANCEVALUE"));
      }
      return res;
    }
  }

  /**
   * 执行查询数据库，获取环境的指定key的配置值
   * 
   * @param envId 环境Id
   * @return 指定key的配置值：如果无设置，则返回null
   */
  public static String queryConfig(long envId, String key) {
    // If several rows match, only the first is read; no match returns null, which the callers
    // treat as unset.
    return DB.query(DBRoute.base, SQL_SINGLE_CONFIG, new Object[] {envId, key}, rs -> {
      if (rs.next()) {
        return rs.getString("FADVANCEVALUE");
      }
      return null;
    });
  }

  /**
   * configs 未指定 key 时放入 key=defValue
   */
  private static void putConfig(Map<String, Integer> configs, String key, int defValue) {
    // computeIfAbsent adds the default only when the key is absent, so positive values read from
    // the database are kept.
    configs.computeIfAbsent(key, x -> defValue);
  }
}
