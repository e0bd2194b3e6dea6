/*
 * Holds the entity code and field names used when reading or writing user permission detail
 * records.
 */
package kd.bos.mc.permit.entity;

public class PermitDetailEntity {

    /**
     * 用户权限明细实体编码
     */
    public static final String ENTITY_NAME = "mc_permitdetail";

    public static final String ID = "id";
    public static final String USER_ID = "userid";
    /**
     * 授权对象的实体：集群mc_environment_entity或租户mc_tenants
     */
    public static final String ENTITY = "entity";
    /**
     * 操作权限编码，见PermType
     */
    public static final String OPERATION_TYPE = "operationtype";
}
