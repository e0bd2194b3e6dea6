/*
 * Field key constants for the common configuration entity, whose nodes form a tree. Each node
 * names its parent, and ConfCommonNodePlugin builds path from the parent's path plus "/" and the
 * parent's number.
 */
package kd.bos.mc.entity;

public class CommonConfEntity {

    /**
     * 公共配置实体编码
     */
    public static final String ENTITY_NAME = "common_conf_entity";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    /**
     * 父节点id
     */
    public static final String PARENT = "parent";
    /**
     * 节点路径
     */
    public static final String PATH = "path";
    /**
     * ConfCommonNodePlugin creates nodes with this set to false and an empty value.
     */
    public static final String IS_LEAF = "isleaf";
    /**
     * 继承性质，1：必须继承
     */
    public static final String INHERIT_NATURE = "inheritnature";
    public static final String IS_ENCRYPT = "isencrypt";
    public static final String MC_USE = "mcuse";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
}
