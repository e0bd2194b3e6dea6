/*
 * Names a group of validation checks by a code and a display name. Seven shared instances cover
 * environment, configuration, patch, machine, component, database and version-mutex checks, and a
 * Validator holds one of them as its category.
 */
package kd.bos.mc.common.entity.validate;

import java.io.Serializable;

/**
 * <pre>
 *   检查分类
 * </pre>
 */
public class ValidateCategory implements Serializable {
    private static final long serialVersionUID = -7917010261162717490L;

    /**
     * There is no no-argument constructor, so every instance needs both a number and a name when
     * it is created.
     */
    public ValidateCategory(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public static final ValidateCategory CATEGORY_ENVIRONMENT = new ValidateCategory("EnvironmentValidate","环境检测");
    public static final ValidateCategory CATEGORY_CONFIG = new ValidateCategory("ConfigValidate", "配置信息检测");
    public static final ValidateCategory CATEGORY_PATCH = new ValidateCategory("PatchValidate", "补丁信息检测");
    public static final ValidateCategory CATEGORY_MACHINE = new ValidateCategory("MachineValidate", "机器信息检测");
    public static final ValidateCategory CATEGORY_COMPONENT = new ValidateCategory("ComponentValidate", "组件信息检测");
    public static final ValidateCategory CATEGORY_DATABASE = new ValidateCategory("DatabaseValidate", "分库信息检测");
    /**
     * This code is VersionMutexValidator rather than ending in Validate like the six above; any
     * lookup by number must use it exactly.
     */
    public static final ValidateCategory CATEGORY_VERSION_MUTEX = new ValidateCategory("VersionMutexValidator", "版本互斥检测");

    /**
     * 校验分类编码
     */
    private String number;

    /**
     * 校验分类名称
     */
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
