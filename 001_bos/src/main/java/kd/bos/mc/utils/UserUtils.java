/*
 * Answers questions about the request's current user (type, password state, days until the
 * password expires) by calling UserService, and keeps small per-user home-page maps in a
 * distributed cache. One shared volatile flag, CHECK_PERM, gates most checks. It is set from the
 * data center version when the class loads and can be recomputed later. While it is false, the
 * normal-user, admin-count, initial-password and expired-password checks return false, and the
 * available period is fixed at 7. The no-argument methods read the user id from RequestContext, so
 * they need a request context on the calling thread.
 */
package kd.bos.mc.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.mode.User;
import kd.bos.mc.service.UserService;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 获取当前用户的信息，按版本号及用户类型（管理员，普通用户，访客用户）进行权限控制
 */
public class UserUtils {

    // 系统属性key
    private final static String KEY_COSMIC_GUARD = "cosmic_guard";

    // 控制安全权限增强的功能
    private static volatile boolean CHECK_PERM;
    /**
     * Version threshold: the flag turns on only when the data center version compares strictly
     * greater than this, so an equal version keeps the checks off.
     */
    private static final String CHECK_PERM_VER = "4.0.002";
    /**
     * One cache is shared by all users; the home-page methods below keep entries apart with keys
     * prefixed by the user id.
     */
    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mc_main_page");

    private static final Logger LOGGER = LoggerBuilder.gotLogger(SelfParamsHelper.class);

    static {
        try {
            CHECK_PERM = Tools.compareVersion(VersionRecordService.getSelfDCVersion(), CHECK_PERM_VER) > 0;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // A failed version lookup or comparison turns the checks on instead of leaving the
            // default false.
            CHECK_PERM = true;
        }

    }

    private UserUtils() {
    }

    /**
     * Recomputes only while the flag is still false, so once checks are on they stay on through
     * this path; refreshPermSignal recomputes unconditionally and can turn them off again.
     */
    public static void revisePermSignal() {
        if (!CHECK_PERM) {
            refreshPermSignal();
        }
    }

    public static long getUserId() {
        // Long.parseLong throws NumberFormatException if the context user id is null or not
        // numeric.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 必须有管理员才去执行逻辑
     *
     * @return 是否有管理员
     */
    public static boolean hasAdmin() {
        return CHECK_PERM && UserService.getAdminCount() > 0;
    }

    /**
     * 是否为访客用户
     */
    public static boolean isGuestUser() {
        return isGuestUser(getUserId());
    }

    /**
     * 是否为访客用户
     */
    public static boolean isGuestUser(long userId) {
        return 2 == UserService.getUserType(userId);
    }

    /**
     * 是否普通用户
     */
    public static boolean isNormalUser() {
        // Unlike isGuestUser and isAdmin, this no-argument form returns false whenever CHECK_PERM
        // is off, even for a user whose type is 1.
        return CHECK_PERM && isNormalUser(getUserId());
    }

    /**
     * 是否普通用户,普通用户userType=1
     */
    public static boolean isNormalUser(long userId) {
        return 1 == UserService.getUserType(userId);
    }

    /**
     * 是否为管理员,以userType为准
     */
    public static boolean isAdmin() {
        return isAdmin(getUserId());
    }

    /**
     * 是否为管理员,以userType为准
     */
    public static boolean isAdmin(long userId) {
        return 7 == UserService.getUserType(userId);
    }

    /**
     * 是否是初始密码用户
     */
    public static boolean isOriginPsd() {
        // Both the configured default and the stored password are read before the flag is tested,
        // so these lookups run even when the result is false. Either a match with the default or
        // the stored initial-password sign counts.
        String originPsd = MCProperties.get("user.psd.default");
        String psd = UserService.getPSD(getUserId());
        return CHECK_PERM && (PasswordEncryptUtil.authenticate(psd, originPsd)
                || isInitialPwd());
    }

    /**
     * 是否是初始密码用户
     */
    private static boolean isInitialPwd() {
        return CHECK_PERM && UserService.isInitialPwd(getUserId());
    }

    public static boolean containsAdmin(List<Long> userIds) {
        // The list is matched against the single id returned by getAdminId; the long is boxed, so
        // contains compares by value.
        long adminId = UserService.getAdminId();
        return userIds.contains(adminId);
    }


    public static User getUser(long userId) {
        DynamicObject object = UserService.queryUser(userId);
        return new User(object);
    }


    public static User getUser() {
        DynamicObject object = UserService.queryUser(getUserId());
        return new User(object);
    }

    public static boolean assignAdmin(long userId) {
        return UserService.setUserAsAdmin(userId);
    }

    /**
     * 刷新权限的一些信号，当版本信息有变化时，确保当前逻辑，无缝切到新的逻辑逻辑位置
     */
    public static void refreshPermSignal() {
        CHECK_PERM = Tools.compareVersion(VersionRecordService.getSelfDCVersion(), CHECK_PERM_VER) > 0;
    }

    /**
     * 获取权限控制逻辑的信号
     */
    public static boolean isCheckPerm() {
        return CHECK_PERM;
    }

    public static long getAdminId() {
        return UserService.getAdminId();
    }

    /**
     * 密码是否失效，是否要修改密码
     */
    public static boolean isInvalidPwd() {
        return CHECK_PERM && UserService.isExpiredPwd(getUserId());
    }

    /**
     * 设置用户为初始密码
     */
    public static void setInitialPwdSign(long userId) {
        UserService.setInitialPwdSign(userId);
    }

    /**
     * 重置用户为非初始密码
     */
    public static void resetInitialPwdSign(long userId) {
        UserService.resetInitialPwdSign(userId);
    }

    /**
     * 可用期
     */
    public static int getAvailPeriod() {
        if (!CHECK_PERM) {
            return 7;
        }
        Date expiredDate = UserService.getExpiredDate(getUserId());
        if (expiredDate == null) {
            return -1;
        }
        Date now = new Date();
        long diff = expiredDate.getTime() - now.getTime();
        // Whole days left, truncated toward zero: an expiry 36 hours ahead gives 129,600,000 /
        // 86,400,000 = 1, and one 12 hours past gives 0. A missing date yields -1 above.
        return (int) (diff / (1000L * 60 * 60 * 24));
    }

    /**
     * 是否展示玄武
     *
     * @return true/false
     */
    public static boolean isShowGuard() {
        String property = System.getProperty(KEY_COSMIC_GUARD);
        // The user must be an admin and the system property must be exactly the string true; any
        // other value, or no property, gives false.
        return isAdmin() && "true".equals(property);
    }

    /**
     * 获取跳转玄武地址
     */
    public static String getGuardUrl(String urlPrefix, String user, String accountId) {
        return urlPrefix + "?appNumber=kded_cosmic_guard&userId=" + user + "&accountId=" + accountId;
    }

    public static String getSensitivePhone(String phone) {
        if (StringUtils.isEmpty(phone) || phone.length() != 11) {
            return phone;
        }
        // Keeps the first three and last four digits, so 12345678901 becomes 123****8901; empty
        // input or any length other than 11 is returned unmasked.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static Map<String, String> getHomePageClusterInfo() {
        // The key is the current user id plus a suffix, so each user reads only the maps it
        // stored; the put methods write them with an expiry value of 1800.
        return cache.getAll(getUserId() + "_clusterInfo");
    }

    public static void putHomePageClusterInfo(Map<String, String> map) {
        cache.put(getUserId() + "_clusterInfo", map, 1800);
    }

    public static Map<String, String> getHomePageDcInfo() {
        return cache.getAll(getUserId() + "_datacenterInfo");
    }

    public static void putHomePageDcInfo(Map<String, String> map) {
        cache.put(getUserId() + "_datacenterInfo", map, 1800);
    }
}
