// Stand-in for the Cosmic host's BusinessDataServiceHelper: loads whole data entities (with entries and base data) and makes new ones.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.Metadata;
import kd.bos.host.data.Orm;
import kd.bos.host.data.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored in this stub, so every property of the entity is loaded, while
     * the host's helper loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return single(Store.load(Metadata.type(entityName), Collections.singletonList(pk)));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = Orm.load(entityName, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * No cache is read in this stub: each call loads the object from the store again, while the
     * host's helper may return a cached copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return single(Store.load(type, Collections.singletonList(pk)));
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(Orm.load(entityName, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(Orm.load(entityName, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
                                                          String orderBy) {
        return byPk(Orm.load(entityName, filters, orderBy));
    }

    private static DynamicObject single(List<DynamicObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
