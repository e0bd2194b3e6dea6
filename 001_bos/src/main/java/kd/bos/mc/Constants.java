/*
 * Shared constants for the management center: upgrade lock and timeout settings, fixed identifiers
 * for its own tenant, data center and environment, database ids, license and product lookup maps,
 * system property keys and date patterns. Every member is static and the class has no methods. The
 * maps are filled by instance initializer blocks when the class loads.
 */
package kd.bos.mc;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    public static final String FS = "FS";
    /**
     * YES_VALUE and NO_VALUE are the string forms of a flag: "1" for on and "0" for off.
     */
    public static final String YES_VALUE = "1";
    public static final String NO_VALUE = "0";
    /**
     * 默认升级限流时间80分钟
     */
    public static final long UPGRADE_DEFAULT_TIMEOUT = 80 * 60 * 1000L;
    /**
     * 升级锁前缀
     */
    public static final String UPGRADE_LOCK_PREFIX = "bos/mc/upgrade-lock-";
    /**
     * 当前版本
     */
    public static final String MC_VERSION = "1.0";
    /**
     * MC支持的最大补丁包版本
     */
    public static final String MC_SUPPORT_MAX_PATCH_PACKAGE_VERSION = "3.0";
    /**
     * MC需要依赖BOS的版本
     */
    public static final String MC_DEPEND_BOS_VERSION = "1.0";
    /**
     * 租户名称
     */
    public static final String MC_SELF_TENANT_NAME = "MC自身租户";
    /**
     * 租户编号
     */
    public static final String MC_SELF_TENANT_NUMBER = "mc-self-tenant";
    /**
     * 数据中心名称
     */
    public static final String MC_SELF_DATACENTER_NAME = "MC自身数据中心";
    /**
     * 数据中心编号
     */
    public static final String MC_SELF_DATACENTER_NUMBER = "mc-self-dataCenter";
    /**
     * 数据中心ID
     */
    public static final Long MC_SELF_DATACENTER_ID = 0L;
    /**
     * MC自身升级路径
     */
    public static final String MC_SELF_UPGRADE_PATH = "mc-self-upgrade";
    /**
     * MC自身环境ID
     */
    public static final Long MC_SELF_ENV_ID = 0L;

    /**
     * Numbers and display names for the platform, business and management-center products; only
     * the platform and the management center have a name constant here.
     */
    public static final String COSMIC_BOS_NUMBER = "cosmic_bos";
    public static final String COSMIC_BOS_NAME = "金蝶云苍穹平台";
    public static final String COSMIC_BIZ_NUMBER = "cosmic_biz";
    public static final String COSMIC_MC_NUMBER = "cosmic_mc";
    public static final String COSMIC_MC_NAME = "金蝶云苍穹管理中心";

    /**
     * This is a compile-time constant set to false, so code that tests it takes the path that does
     * not unzip the DM package before upgrading.
     */
    public static final boolean IS_UNZIP_DM_BEFORE_UPGRADE = false;
    /**
     * Archive file extensions, written in lower case.
     */
    public static final String ZIP = "zip";
    public static final String RAR = "rar";
    /**
     * 密文
     */
    public static final String CIPHER_TEXT = "******";
    /**
     * 系统db
     */
    public static final String SYS_DB_ID = "sys";
    /**
     * 日志db
     */
    public static final String LOG_DB_ID = "log";
    /**
     * 单库db
     */
    public static final String META_DB_ID = "sys.meta";
    /**
     * 反斜杠
     */
    public static final String WINDOWS_SEPARATOR = "\\";
    /**
     * 空字符串
     */
    public static final String EMPTY = "";
    public static final String ISV_DEFAULT = "kingdee";
    /**
     * 系统语言->许可证语言
     */
    public static final Map<String, String> LANG_LIC_MAP = new HashMap<String, String>() {{
        // Only en_US and zh_TW have entries, so a lookup for any other locale, zh_CN included,
        // returns null from HashMap.get.
        put("en_US", "LANG_ENUS");
        put("zh_TW", "LANG_ZHTW");
    }};
    /**
     * 数据库高可用许可证
     */
    public static final String LIC_GRP_HA = "MSHA";
    /**
     * 达梦映射升级包
     */
    public static final String UPGRADE_FOR_DM = "upgradeForDm";
    /**
     * 默认产品名称
     */
    public static final String SOFTWARE_DEFAULT = "kingdee eas nextcloud V1.0";
    /**
     * These four edition strings are private, so other code can reach them only as keys of
     * SOFTWARE_MAP.
     */
    private static final String SOFTWARE_PASS = "kingdee eas nextcloud paas V1.0";
    private static final String SOFTWARE_SASS = "kingdee eas nextcloud saas V1.0";
    private static final String SOFTWARE_GDF = "kingdee eas nextcloud gdf V1.0";
    private static final String SOFTWARE_AMDM = "kingdee eas nextcloud amdm V7.0";
    /**
     * Maps a product string to its display name. The default and paas strings map to the same
     * name, so the mapping cannot be reversed one to one.
     */
    public static final Map<String, String> SOFTWARE_MAP = new HashMap<String, String>() {{
        put(SOFTWARE_DEFAULT, "金蝶云苍穹");
        put(SOFTWARE_PASS, "金蝶云苍穹");
        put(SOFTWARE_SASS, "金蝶云星瀚");
        put(SOFTWARE_GDF, "金蝶云天燕");
        put(SOFTWARE_AMDM, "金蝶Apusic主数据管理软件");
    }};
    /**
     * Prefixes for license identifiers, kept in upper case.
     */
    public static final String ISV_LIC_PREFIX = "ISV";
    public static final String DEV_LIC_PREFIX = "DEV";
    /**
     * Keys for system properties; these keys use dots, while the nacos key further down uses
     * underscores.
     */
    public static final String SYSTEM_PROP_ARCHIVE = "mc.archive.config";
    /**
     * 密码服务
     */
    public static final String SYSTEM_PROP_KMS = "mc.kms.config";
    /**
     * API接口白名单
     */
    public static final String SYSTEM_WHITE_IPS = "mc.api.address";

    //日期相关
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * DATE_FORMAT is the date part of DATE_TIME_FORMAT on its own, without the time.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 状态描述
     */
    public static final Map<Boolean, String> STATUS_DESC = new HashMap<Boolean, String>() {{
        // The map is keyed by Boolean, so a lookup with a null key finds nothing and returns null.
        put(true, "启用");
        put(false, "禁用");
    }};
    /**
     * nacos配置
     */
    public static final String SYSTEM_PROP_NACOS = "mc_nacos_config";
    /**
     * 无效配置项
     */
    public static final String[] INVALID_CONFIGS = {
            "mc.tenant.ids"
    };
}
