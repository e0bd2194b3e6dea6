/*
 * Maps a wizard step key to the class implementing IUpgradeFlow and creates a new instance by
 * reflection on every call, so callers never share an instance. An unknown key or an unloadable
 * class raises a RuntimeException naming the key and the current app; construction failures raise
 * one naming the key.
 */
package kd.bos.mc.upgrade.flow.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.instance.Instance;

public class ServiceFactory {

    private static final Map<String, String> SERVICES = new HashMap<>();

    static{
        SERVICES.put("step_patch", "kd.bos.mc.upgrade.flow.impl.UpgradePatchStep");
        SERVICES.put("step_option", "kd.bos.mc.upgrade.flow.impl.UpgradeOptionStep");
        SERVICES.put("step_validate", "kd.bos.mc.upgrade.flow.impl.UpgradeValidateStep");
        SERVICES.put("step_upgrade", "kd.bos.mc.upgrade.flow.impl.UpgradeStep");
    }

    public static IUpgradeFlow getService(String serviceName){
        String className = SERVICES.get(serviceName);

        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format("%s对应的服务实现在%s未找到", serviceName, appName));
        }

        try {
            Class<?> clazz = Class.forName(className);
            // The mapped class needs an accessible no-argument constructor.
            return (IUpgradeFlow) clazz.newInstance();
        } catch (ClassNotFoundException ex) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format("%s对应的服务实现在%s未找到", serviceName, appName), ex);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(String.format("%s对应的服务实例化异常", serviceName), e);
        }
    }
}
