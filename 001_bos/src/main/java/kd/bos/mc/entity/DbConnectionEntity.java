/*
 * Field key constants for database connection records: type, host, port, credentials, instance
 * name and status. A cluster keeps its addresses in an entry instead of the single ip and port.
 */
package kd.bos.mc.entity;

public class DbConnectionEntity {

    /**
     * 数据库连接实体编码
     */
    public static final String ENTITY_NAME = "mc_dbconnection_entity";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DB_TYPE = "dbtype";
    public static final String IP = "ip";
    public static final String PORT = "port";
    /**
     * 是否集群，集群地址在分录中
     */
    public static final String IS_CLUSTER = "iscluster";
    /**
     * Dotted keys address fields of the entryentity rows, one row per cluster address, in the
     * "entry.field" form that BizModifyDirtyManager also accepts for monitored fields.
     */
    public static final String IPS = "entryentity.ips";
    public static final String PORTS = "entryentity.ports";
    public static final String USERNAME = "username";
    /**
     * 密码(加密)
     */
    public static final String PASSWORD = "password";
    public static final String INSTANCE_NAME = "instancename";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
}
