/*
 * Holds the entity code and field names used when querying or saving user permission records.
 */
package kd.bos.mc.permit.entity;

public class PermitEntity {

    /**
     * 用户权限实体编码
     */
    public static final String ENTITY_NAME = "mc_permit";

    public static final String ID = "id";
    public static final String USER_ID = "userid";
    /**
     * 授权对象的实体：集群mc_environment_entity或租户mc_tenants
     */
    public static final String ENTITY = "entity";
    public static final String ENTITY_ID = "entityid";
}
