/*
 * Defines int result codes: 100 for success, 101 for failure, and error codes that run from 601 to
 * 633 with a few more at 670, 701, 801 and 901 to 904. All are static final ints, so callers
 * compare codes by value, and the constant names mix lower and upper case and must be written
 * exactly as declared.
 */
package kd.bos.mc.common.constant;

public class ErrorCodeConst {


    /** success **/
    public final static int success = 100;
    /** problem **/
    public final static int FAILED = 101;
    /**请求参数为空**/
    public static final int error_parameter = 601;
    /**集群名称或集群编号重复**/
    public static final int error_notUnique = 602;
    /** 数据库连接异常 **/
    public static final int error_db = 603;
    /**提示：资源已超期，请发邮件申请延长**/
    public static final int error_resourceisover = 604;
    /**提示：操作失败，请使用YZJ提供的API购买资源**/
    public static final int error_useyzjapi = 605;
    /**租户已存在&&已导入**/
    public final static int tenantAndImport = 606;

    /**租户已存在&&未导入**/
    public final static int tenantNotImport = 607;

    /**用于不是天舟机器创建资源**/
    public final static int error_usetxzapi = 608;

    /**程序异常(未捕获)**/
    public final static int error_exception = 609;

    /**租户已申请**/
    public final static int tenantExist = 610;

    /**密码错误**/
    public final static int error_pw = 611;
    /**集群未接入数据中心**/
    public static final int error_notEnableDC = 612;
    /** tenant DB user is invalid **/
    public static final int tenantDBUserInvalid = 613;
    /**天舟和非天舟资源不能同时创建**/
    public static final int error_TZAndLan = 614;
    public final static int error_linkDataCenter = 615;
    /**
     * The codes from 601 to 633 are all taken with no gaps, so a new 6xx code cannot reuse a value
     * in that span without colliding.
     */
    public static final int error_duplicateNumber=616;
    /** no tenant **/
    public final static int error_noTenant = 617;
    public final static int error_illegallicense = 618;
    /** not exist **/
    public static final int error_notExist = 619;
    /**下载license文件返回异常**/
    public final static int error_downloadLicense = 620;
    /**推送信息到zk失败**/
    public final static int error_publish2zk = 621;
    /**许可与部署检查失败**/
    public final static int error_licenseCheck = 622;
    /**cp api 请求失败**/
    public final static int error_cpApiFailed = 623;
    /**shell执行失败**/
    public final static int error_shellFailed = 624;
    /**更新失败**/
    public static final int error_update = 625;
    /**no data**/
    public final static int error_noData = 626;
    /**http method is post**/
    public final static int error_httpMethodPost = 627;

    public final static int error_lock = 628;

    /** 请求参数不合法 **/
    public static final int ERROR_ILLEGAL_PARAMS = 629;

    /**
     * ERROR_KMS and DATACENTER_ERROR both hold 630, so a caller that compares codes by value
     * cannot tell these two apart.
     */
    public final static int ERROR_KMS = 630;

    public final static int DATACENTER_ERROR = 630;
    /**缺少更新内容**/
    public final static int LACK_OF_UPDATE_CONTENT = 631;
    /**解析Json数据**/
    public final static int PARSE_JSON_ERROR = 632;
    /**
     * 633 is the highest 6xx value before the jump to 670.
     */
    public final static int ERROR_UPLOAD = 633;

    public final static int ERROR_REBUILD = 670;
    public final static int ERROR_JSCH_EX = 701;

    public final static int ZK_ERROR = 801;

    /**补丁格式版本不合法**/
    public final static int ERROR_ILLEGAL_PATCH_FORMAT_VER = 901;
    /**不支持的补丁分册格式版本**/
    public final static int ERROR_NOT_SUPPORTED_SEP_PATCH_FORMAT_VER = 902;


    /**
     * ERROR_CONNECT and ERROR_CONNECT_TIMEOUT take 903 and 904, after the two patch-format codes
     * 901 and 902 in the 9xx range.
     */
    public final static int ERROR_CONNECT = 903;

    public final static int ERROR_CONNECT_TIMEOUT = 904;

}
