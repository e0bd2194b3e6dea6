/*
 * Null-tolerant readers for DynamicObject values, plus a property copier between objects that may
 * be of different types. Each getter returns null, or 0 for keys, when the object passed in is
 * null.
 */
package kd.bos.mc.utils;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * DynamicObject 取值工具类，对象为空时返回空值
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * @return 主键，对象为空时返回0
     */
    public static long getPkValue(DynamicObject data) {
        if (Objects.isNull(data) || Objects.isNull(data.getPkValue())) {
            return 0L;
        }
        // The key is parsed from its string form, so a non-numeric key throws
        // NumberFormatException.
        return Long.parseLong(data.getPkValue().toString());
    }

    /**
     * @return 基础资料属性的主键，为空时返回0
     */
    public static long getPkValue(DynamicObject data, String prop) {
        // Reads the reference property and returns 0 when the object, the property value or its
        // key is null.
        return getPkValue(getDynamicObject(data, prop));
    }

    public static String getString(DynamicObject data, String prop) {
        return Objects.isNull(data) ? null : data.getString(prop);
    }

    public static DynamicObject getDynamicObject(DynamicObject data, String prop) {
        return Objects.isNull(data) ? null : data.getDynamicObject(prop);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject data, String prop) {
        return Objects.isNull(data) ? null : data.getDynamicObjectCollection(prop);
    }

    /**
     * 复制属性值到目标对象(目标对象中存在的属性)
     *
     * @param src    源对象
     * @param tar    目标对象
     * @param ignore 不复制的源属性，可为空
     * @param keyMap 源属性名 -> 目标属性名，未配置时同名复制
     */
    public static void copy(DynamicObject src, DynamicObject tar, Set<String> ignore, Map<String, String> keyMap) {
        // The source's properties drive the loop, and a property is skipped when the target type
        // has no property of the mapped name. keyMap must not be null, while ignore may be.
        DataEntityPropertyCollection tarProps = tar.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (Objects.nonNull(ignore) && ignore.contains(name)) {
                continue;
            }
            String tarName = keyMap.getOrDefault(name, name);
            if (tarProps.containsKey(tarName)) {
                tar.set(tarName, src.get(name));
            }
        }
    }
}
