/*
 * Field key constants for management center user accounts: login name, display name, phone, an
 * encrypted password with its expiry and initial-password flag, and guest and admin flags.
 */
package kd.bos.mc.entity;

public class UserEntity {

    /**
     * 用户实体编码
     */
    public static final String ENTITY_NAME = "mc_user";

    public static final String ID = "id";
    /**
     * 用户名
     */
    public static final String NUMBER = "number";
    /**
     * 姓名
     */
    public static final String NAME = "name";
    /**
     * 手机号
     */
    public static final String PHONE = "phone";
    /**
     * 密码(加密)
     */
    public static final String PASSWORD = "password";
    /**
     * 密码失效时间
     */
    public static final String EXPIRE_TIME = "expiretime";
    /**
     * 是否初始密码
     */
    public static final String INITIAL_PWD = "initialpwd";
    /**
     * 是否访客
     */
    public static final String IS_GUEST = "isguest";
    /**
     * 是否管理员
     */
    public static final String IS_ADMIN = "isadmin";
}
