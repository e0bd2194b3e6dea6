// Stand-in for the Cosmic host's OrmUtils: deep copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.data.EntityProperty;
import kd.bos.host.data.EntityProperty.Kind;

public class OrmUtils {
    /** a copy of the entity with its entries; with clearPrimaryKey the copy (and its rows) get new ids when saved */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        // onlyDbProperty only reaches the recursive calls and never filters properties, so every
        // property is copied; the host's clone, with it true, copies only properties stored in the
        // database.
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            Kind kind = p instanceof EntityProperty ? ((EntityProperty) p).kind : Kind.SIMPLE;
            if (kind == Kind.ENTRY || kind == Kind.MULBASEDATA) {
                DynamicObjectCollection to = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    to.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey));
                }
            } else if (kind == Kind.BASEDATA) {
                copy.putRaw(p.getName(), source.getRaw(p.getName()));
            } else {
                Object v = source.get(p.getName());
                if (v instanceof kd.bos.dataentity.entity.LocaleString) {
                    kd.bos.dataentity.entity.OrmLocaleValue lv = new kd.bos.dataentity.entity.OrmLocaleValue();
                    lv.putAll((kd.bos.dataentity.entity.LocaleString) v);
                    v = lv;
                }
                copy.putRaw(p.getName(), v);
            }
        }
        Object pk = source.getPkValue();
        if (clearPrimaryKey && pk != null) {
            String pkName = source.getDynamicObjectType().getTable() == null ? "id" : source.getDynamicObjectType().getTable().pkProperty;
            copy.putRaw(pkName, 0L);
        }
        return copy;
    }
}
