/*
 * Field key constants for the data center entity. Each data center belongs to a tenant through
 * tenantid and names a database rule template by its code in dbrule. The remaining keys cover
 * contacts, login, default and enable flags, read-write split, cross-center sync, ES log and OLAP
 * settings, and timestamps.
 */
package kd.bos.mc.entity;

public class DatacenterEntity {

    /**
     * 数据中心实体编码
     */
    public static final String ENTITY_NAME = "mc_datacenter_entity";

    public static final String ID = "id";
    /**
     * 所属租户id
     */
    public static final String TENANT_ID = "tenantid";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String ADMIN_PHONE = "adminphone";
    public static final String ADMIN_EMAIL = "adminemail";
    public static final String USER_PHONE = "userphone";
    public static final String OUT_SYSTEM_FLAG = "outsystemflag";
    public static final String VERSION = "version";
    /**
     * 库前缀规则(数据库规则模板编码)
     */
    public static final String DB_RULE = "dbrule";
    public static final String LOGIN_TYPE = "logintype";
    public static final String SSO_PLUGIN = "ssoplugin";
    public static final String IS_DEFAULT = "isdefault";
    /**
     * 读写分离
     */
    public static final String DB_READ_ONLY = "dbreadonly";
    /**
     * 跨中心数据同步
     */
    public static final String IS_DTS_ENABLE = "isdtsenable";
    public static final String ENABLE = "enable";
    public static final String DB_STATUS = "dbstatus";
    public static final String STATUS = "status";
    /**
     * These strings are the stored field names as written, so any change to a string must match
     * the entity model.
     */
    public static final String IS_SYNCHRONIZED = "issynchorized";
    public static final String HAS_SYNCHRONIZED = "hasynchronized";
    public static final String DC_DOMAIN = "dcdomain";
    public static final String ES_LOG_IDS = "eslogids";
    public static final String ES_CLUSTER = "escluster";
    public static final String IS_ES_LOG_ENABLE = "iseslogenable";
    public static final String ES_LOG_ARCHIVE_INFO = "eslogarchiveinfo";
    public static final String OLAP_IDS = "olapids";
    public static final String OLAP_BUDGET = "olapbudget";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
}
