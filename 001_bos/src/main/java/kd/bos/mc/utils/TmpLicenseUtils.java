/*
 * Reaches the temporary-license service only through reflection, loading its classes by name on
 * each call, so this class has no compile-time dependency on them. Every method catches any
 * exception, logs its message and returns an empty or default value; hasDevOpsRight logs only in
 * debug mode. hasDevOpsRight also gates get4Cosmic and hasGroupRight, which without that right
 * return an empty object or false and never call the service.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.LoggerBuilder;

import org.slf4j.Logger;

public class TmpLicenseUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(TmpLicenseUtils.class);

    /**
     * Returns LicenseUtil.getLicInfo's object for the tenant and signature. The same empty
     * JSONObject is returned when the right is missing and when the call fails, so callers cannot
     * tell these cases apart.
     */
    public static JSONObject get4Cosmic(long tenantId, String signature) {
        if (!hasDevOpsRight()) {
            return new JSONObject();
        }

        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.utils.LicenseUtil");
            Method method = clazz.getDeclaredMethod("getLicInfo", long.class, String.class);
            return (JSONObject)method.invoke(TmpLicenseUtils.class, tenantId, signature);
        } catch (Exception e) {
            LOGGER.info(String.format("临时许可服务调用失败：%s", e.getMessage()));
        }

        return new JSONObject();
    }

    /**
     * Starts from an empty collection, which is returned unchanged if the lookup or the call
     * fails; start and limit are passed to the service as they are.
     */
    public static DynamicObjectCollection get4Display(long tenantId, int start, int limit) {
        DynamicObjectCollection rs = new DynamicObjectCollection();

        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("get4Display", long.class, int.class, int.class);
            rs = (DynamicObjectCollection)method.invoke(clazz, tenantId, start, limit);
        } catch (Exception e) {
            LOGGER.info(String.format("临时许可服务调用失败：%s", e.getMessage()));
        }
        return rs;
    }

    /**
     * A failed call, or a null result that fails unboxing inside the try, gives 0, the same value
     * as an empty count.
     */
    public static int getCount4Display(long tenantId) {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("getCount4Display", long.class);
            return (Integer)method.invoke(TmpLicenseUtils.class, tenantId);
        } catch (Exception e) {
            LOGGER.info(String.format("临时许可服务调用失败：%s", e.getMessage()));
        }
        return 0;
    }

    /**
     * Returns null when the call fails, so callers must handle null.
     */
    public static DynamicObject get4DataOne(long tenantId) {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("get4DataOne", long.class);
            return (DynamicObject)method.invoke(TmpLicenseUtils.class, tenantId);
        } catch (Exception e) {
            LOGGER.info(String.format("临时许可服务调用失败：%s", e.getMessage()));
        }

        return null;
    }

    public static void delete4Display(long tenantId) {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("disableAll", long.class);
            // Invokes the service's disableAll for the tenant. Failures are only logged, so the
            // caller gets no signal that nothing was disabled.
            method.invoke(TmpLicenseUtils.class, tenantId);
        } catch (Exception e) {
            LOGGER.info(String.format("临时许可服务调用失败：%s", e.getMessage()));
        }
    }

    public static boolean hasGroupRight(long tenantId, long groupId) {
        if (!hasDevOpsRight()) {
            return false;
        }

        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.service.TempLicenseService");
            Method method = clazz.getDeclaredMethod("hasGroupRight", long.class, long.class);
            return (Boolean)method.invoke(TmpLicenseUtils.class, tenantId, groupId);
        } catch (Exception e) {
            LOGGER.info(String.format("临时许可服务调用失败：%s", e.getMessage()));
        }

        return false;
    }

    /**
     * Any reflection failure yields false. That failure is logged only when the JVM system
     * property mc.tmp.license.debug is "true", since Boolean.getBoolean reads a system property;
     * otherwise false comes back without a log line.
     */
    public static boolean hasDevOpsRight() {
        try {
            Class<?> clazz = Class.forName("kd.bos.license.mc.utils.LicenseUtil");
            Method method = clazz.getDeclaredMethod("hasTempLicenseRights");
            return (Boolean)method.invoke(TmpLicenseUtils.class);
        } catch (Exception e) {
            if (Boolean.getBoolean("mc.tmp.license.debug")) {
                LOGGER.info(String.format("临时许可服务调用失败：%s", e.getMessage()));
            }
        }

        return false;
    }
}
