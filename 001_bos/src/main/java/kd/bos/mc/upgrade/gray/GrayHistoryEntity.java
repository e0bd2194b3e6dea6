/*
 * Field names of the gray history entity "mc_grayhistory", used by GrayHistoryService when it
 * builds records and loads them back. Some constant names differ from their fields:
 * DISPLAY_DATACENTERS maps to "tenantnumbs" and DATACENTER_IDS to "dcids".
 */
package kd.bos.mc.upgrade.gray;

public class GrayHistoryEntity {

    /**
     * 灰度应用历史实体编码
     */
    public static final String ENTITY_NAME = "mc_grayhistory";

    /**
     * Primary key field of a history record.
     */
    public static final String ID = "id";
    /**
     * 集群id
     */
    public static final String ENV_ID = "envid";

    /**
     * 开始日期
     */
    public static final String BEGIN_DATE = "begindate";
    /**
     * 结束日期
     */
    public static final String END_DATE = "enddate";
    /**
     * 操作人编码
     */
    public static final String OPERATOR = "operator";
    /**
     * 升级ID
     */
    public static final String UPDATE_ID = "updateid";

    /**
     * 灰度结束状态:
     * SUCCESS成功
     * TERMINATION 终止
     */
    public static final String FINAL_STATE = "finalstate";
    /**
     * 是否是云市场应用，0：本地应用，1：云市场应用
     */
    public static final String ISV = "isv";
    /**
     * 发布版本
     */
    public static final String PROD_NAME = "prodname";
    /**
     * 产品编码
     */
    public static final String PROD_NUM = "prodnum";
    /**
     * 版本
     */
    public static final String PROD_VER = "prodver";

    /**
     * 灰度记录单上对应的显示名称
     */
    public static final String DISPLAY_NAME = "displayname";


    /**
     * 所属的应用ID
     */
    public static final String APP_IDS = "appids";
    /**
     * 应用组
     */
    public static final String APP_GROUP = "appgroup";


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
}
