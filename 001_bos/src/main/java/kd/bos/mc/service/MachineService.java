/*
 * Looks up machine records in mc_machine_entity by name or id, loading every field listed by
 * MachineEntity. It also answers two checks about a machine: whether an environment or a
 * management-center setting still points at it, and whether its connection details are filled in.
 */
package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.MachineEntity;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 机器信息服务类
 */
public class MachineService {

    private static final String ENTITY = "mc_machine_entity";

    /**
     * 管理中心配置中引用机器的配置项
     */
    private static final String[] SELF_CONF_KEYS = {"patchwarehousemachine", "mcappstoremachine", "mcstaticresourcemachine"};

    private MachineService() {
    }

    public static DynamicObject getMachineByName(String name) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, EntityUtils.getAllFieldStr(MachineEntity.class),
                new QFilter[]{new QFilter("name", "=", name)});
    }

    /**
     * @return 机器不存在时返回 null
     */
    public static Machine getMachineById(long id) {
        DynamicObject machine = BusinessDataServiceHelper.loadSingle(ENTITY, EntityUtils.getAllFieldStr(MachineEntity.class),
                new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.isNull(machine)) {
            return null;
        }
        return new Machine(machine);
    }

    /**
     * 机器是否被集群(应用仓库、静态资源)或管理中心配置(补丁仓库、MC自升级)引用
     */
    public static boolean isMachineUsed(long id) {
        // An environment refers to a machine either as its app store machine or as its static
        // resource machine, and either match counts as a use.
        QFilter filter = new QFilter("appstoremachine", "=", id).or(new QFilter("static_rs_machine", "=", id));
        if (QueryServiceHelper.exists("mc_environment_entity", new QFilter[]{filter})) {
            return true;
        }
        // Self-config rows hold the machine id as text, so the id is compared as a string, and
        // only keys in SELF_CONF_KEYS are checked.
        return QueryServiceHelper.exists("mc_selfconf_entity", new QFilter[]{
                new QFilter("key", "in", SELF_CONF_KEYS),
                new QFilter("value", "=", String.valueOf(id))
        });
    }

    /**
     * 机器连接信息是否完整
     */
    public static boolean checkMachineInform(Machine machine) {
        // The port must be positive, so an unset port of 0 fails the check; a null machine also
        // returns false.
        return Objects.nonNull(machine)
                && StringUtils.isNotEmpty(machine.getIp())
                && machine.getPort() > 0
                && StringUtils.isNotEmpty(machine.getUsername());
    }
}
