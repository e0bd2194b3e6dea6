/*
 * Field key constants that tie an environment, a data center (accountid), an app group with its
 * app ids, and a product to a gray-release user.
 */
package kd.bos.mc.entity;

public class GrayAppGroupUserEntity {

    /**
     * 应用组灰度用户实体编码
     */
    public static final String ENTITY_NAME = "mc_appgroup_user";

    public static final String ID = "id";
    public static final String ENV_ID = "envid";
    /**
     * 数据中心id
     */
    public static final String ACCOUNT_ID = "accountid";
    public static final String APP_GROUP = "appgroup";
    public static final String APP_IDS = "appids";
    public static final String PROD_NUM = "prodnum";
    /**
     * 灰度用户
     */
    public static final String USER_ID = "userid";
}
