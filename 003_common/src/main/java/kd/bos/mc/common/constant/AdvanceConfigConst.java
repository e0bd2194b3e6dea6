package kd.bos.mc.common.constant;

/**
 * 升级高级配置配置项标识
 */
public class AdvanceConfigConst {

    /**
     * 重启pod容器状态检查间隔 - mc.upgrade.restart.podcheck.interval
     */
    public static final String CONFIG_RESTART_POD_CHECK_INTERVAL = "mc.upgrade.restart.podcheck.interval";

    /**
     * 重启pod容器状态检查重试次数 - mc.upgrade.restart.podcheck.retrytimes
     */
    public static final String CONFIG_RESTART_POD_CHECK_RETRY_TIMES = "mc.upgrade.restart.podcheck.retrytimes";

    /**
     * 开始升级前是否校验 - mc.validate.before.upgrade
     */
    public static final String CONFIG_VALIDATE_BEFORE_UPGRADE = "mc.validate.before.upgrade";


}
