/*
 * Reads the entryentity rows of an extended data entity, turns each into "number=value", and
 * passes the joined text to Tools.addLog under mc_environment_entity.
 */
package kd.bos.mc.environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.mc.utils.Tools;

/**
 * 集群配置审计：集群保存后记录其配置项，加密配置项不记录值
 */
public class EnvironmentConfigAudit {

    private static final String MASK = "******";

    private final ExtendedDataEntity entity;

    public EnvironmentConfigAudit(ExtendedDataEntity entity) {
        this.entity = entity;
    }

    public void auditLog() {
        DynamicObjectCollection configs = (DynamicObjectCollection) entity.getValue("entryentity");
        // No log is written for a cluster without configuration rows.
        if (configs.isEmpty()) {
            return;
        }
        List<String> items = new ArrayList<>(configs.size());
        for (DynamicObject config : configs) {
            DynamicObject property = config.getDynamicObject("confproperty");
            // Rows without a configuration property are skipped.
            if (Objects.isNull(property)) {
                continue;
            }
            String key = property.getString("number");
            String value = config.getBoolean("isencrypt") ? MASK : config.getString("value");
            // Items join with a full-width semicolon, giving for example "a=1；b=******" when b is
            // encrypted.
            items.add(key + "=" + value);
        }
        Tools.addLog("mc_environment_entity", "配置审计",
                String.format("集群[%s]配置项：%s", entity.getValue("number"), String.join("；", items)));
    }
}
