/*
 * Field key constants for a gray-release product version in an environment: product, version and
 * display name, the app group and apps affected, gray state, and the data centers covered. Data
 * center ids and names are each kept as one comma-separated string, such as "101,102", and
 * allappgray marks every app of the group as gray.
 */
package kd.bos.mc.entity;

public class GrayVersionEntity {

    /**
     * 灰度版本实体编码
     */
    public static final String ENTITY_NAME = "mc_grayversion";

    public static final String ID = "id";
    public static final String ENV_ID = "envid";
    public static final String PROD_NUM = "prodnum";
    public static final String PROD_NAME = "prodname";
    public static final String PROD_VER = "prodver";
    public static final String DISPLAY_NAME = "displayname";
    public static final String APP_GROUP = "appgroup";
    public static final String APP_IDS = "appids";
    /**
     * 灰度状态
     */
    public static final String STATE = "state";
    public static final String UPDATE_ID = "updateid";
    /**
     * 灰度数据中心名称列表，使用,分隔(展示用)
     */
    public static final String DISPLAY_DATACENTERS = "tenantnumbs";
    /**
     * 灰度数据中心id列表，使用,分隔
     */
    public static final String DATACENTER_IDS = "dcids";
    /**
     * 是否应用全灰度
     */
    public static final String ALL_APP_GRAY = "allappgray";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
}
