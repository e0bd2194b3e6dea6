/*
 * Defines one validation check by a code, a display name and a description of what it checks.
 * Seventeen shared instances list the known checks, and a Validator groups several of them under a
 * ValidateCategory. Nothing in this class ties a type to a category.
 */
package kd.bos.mc.common.entity.validate;

import java.io.Serializable;

/**
 * <pre>
 *   校验项
 * </pre>
 */
public class ValidateType implements Serializable {
    private static final long serialVersionUID = 3416315540216703866L;
    /**
     * Sets all three fields; they have no access modifier, so other classes in this package can
     * also change them directly without the setters.
     */
    public ValidateType(String number, String name, String description) {
        this.number = number;
        this.name = name;
        this.description = description;
    }

    /**
     * 编码
     */
    String number;

    /**
     * 名字
     */
    String name;

    /**
     * 描述
     */
    String description;

    /**
     * 校验项标识
     */
    public static final ValidateType TYPE_SKY_SERVICE = new ValidateType("sky_service", "获取苍穹服务", "检查苍穹服务是否可用");
    /**
     * Configuration checks: the cluster's advanced upgrade options, and whether a patch's
     * executable steps match them.
     */
    public static final ValidateType TYPE_UPGRADE_CONFIG = new ValidateType("upgrade_config", "集群高级配置", "检查升级选项配置");
    public static final ValidateType TYPE_UPGRADE_STEP = new ValidateType("upgrade_step", "补丁可执行步骤检测", "检查补丁存在的可执行步骤是否和升级选项匹配");
    /**
     * Checks that the cluster's application store and static-resource store settings are correct.
     */
    public static final ValidateType TYPE_APP_STOCK_CONFIG = new ValidateType("app_stock_config", "应用仓库配置", "检查集群应用仓库配置是否正确");
    public static final ValidateType TYPE_RS_STOCK_CONFIG = new ValidateType("rs_stock_config", "静态资源仓库配置", "检查集群静态资源仓库配置是否正确");
    /**
     * Patch checks: content to upgrade, profile format, supported version and required versions.
     */
    public static final ValidateType TYPE_PATCH_CONTENT = new ValidateType("patch_content", "补丁内容检测", "解析补丁中是否有待升级的内容");
    public static final ValidateType TYPE_PATCH_PROFILE = new ValidateType("patch_profile", "补丁概要检测", "检查补丁文件内容格式");
    public static final ValidateType TYPE_PATCH_VERSION = new ValidateType("patch_version", "补丁版本检测", "检查当前环境是否支持该补丁版本");
    public static final ValidateType TYPE_VERSION_DEPEND = new ValidateType("version_depend", "版本依赖", "检查当前环境是否满足该补丁依赖的版本");
    /**
     * Machine checks for the patch store, application store and static-resource hosts; only the
     * last one leaves out path mapping.
     */
    public static final ValidateType TYPE_MACHINE_PATCH = new ValidateType("machine_patch", "补丁仓库机器检测", "检查补丁机器连接是否正常、路径映射是否正确及验权");
    public static final ValidateType TYPE_MACHINE_APPSTORE = new ValidateType("machine_appstore", "应用仓库机器检测", "检查应用仓库机器连接是否正常、路径映射是否正确及验权");
    public static final ValidateType TYPE_MACHINE_RS = new ValidateType("machine_rs", "静态资源机器检测", "检查静态资源机器连接是否正常及验权");
    /**
     * Connection checks for ZooKeeper, Redis and the message queue.
     */
    public static final ValidateType TYPE_COMPONENT_ZOOKEEPER_CONNECT = new ValidateType("component_zk_connect", "zookeeper连接检测", "检查zookeeper配置是否正确、连接是否正常");
    public static final ValidateType TYPE_COMPONENT_REDIS_CONNECT = new ValidateType("component_redis_connect", "redis连接检测", "检查redis配置是否正确、连接是否正常");
    public static final ValidateType TYPE_COMPONENT_MESSAGE_QUEUE_CONNECT = new ValidateType("component_mq_connect", "消息队列组件连接检测", "检查mq配置是否正确、连接是否正常");
    /**
     * Checks that the database has the stored procedures it needs.
     */
    public static final ValidateType TYPE_DATABASE_PROCEDURE = new ValidateType("database_procedure", "存储过程检测", "检查数据库是否缺失必要的存储过程");
    public static final ValidateType TYPE_VERSION_MUTEX = new ValidateType("version_mutex", "版本互斥检测", "检查补丁包是否符合互斥规则且兼容");

    public String getNumber() {
        return number;
    }

    /**
     * Calling a setter on one of the shared instances above changes it everywhere it is used.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
