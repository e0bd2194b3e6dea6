/*
 * Field key constants for server machine records used for remote login. They hold address and
 * port, the login user, and an encrypted password or, when usekeyfile is set, a key file, plus
 * master id, status and timestamps.
 */
package kd.bos.mc.entity;

public class MachineEntity {

    /**
     * 机器实体编码
     */
    public static final String ENTITY_NAME = "mc_machine_entity";

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String LOGIN_USER = "loginuser";
    /**
     * 登录密码(加密)
     */
    public static final String LOGIN_PASSWORD = "loginpassword";
    /**
     * 是否使用密钥文件登录
     */
    public static final String USE_KEY_FILE = "usekeyfile";
    public static final String KEY_FILE = "keyfile";
    public static final String PRIVATE_KEY = "privatekey_tag";
    public static final String MASTER_ID = "masterid";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
}
