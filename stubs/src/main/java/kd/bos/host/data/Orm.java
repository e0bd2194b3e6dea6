// Host-internal: the ORM operations behind the service helpers (query to plain objects or DataSets, load by filters).
package kd.bos.host.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.EntityProperty.Kind;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    public static Query query(String entity, String fields, QFilter[] filters, String orderBys) {
        return Query.of(entity, fields, filters, orderBys);
    }

    public static MemDataSet dataSet(String entity, String fields, QFilter[] filters, String orderBys, int start, int limit) {
        Query q = query(entity, fields, filters, orderBys);
        return MemDataSet.of(q.names, q.types, q.run(start, limit));
    }

    /** query rows as plain dynamic objects, one property per select item */
    public static DynamicObjectCollection plain(String entity, String fields, QFilter[] filters, String orderBys, int limit) {
        return plain(dataSet(entity, fields, filters, orderBys, 0, limit));
    }

    public static DynamicObjectCollection plain(MemDataSet ds) {
        DynamicObjectType type = new DynamicObjectType("QueryResult");
        for (kd.bos.algo.Field f : ds.getRowMeta().getFields()) {
            if (!type.getProperties().containsKey(f.getName())) {
                type.getProperties().add(new EntityProperty(f.getName(), Kind.SIMPLE, f.getDataType().getName(), null));
            }
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type, null);
        for (Object[] row : ds.rows()) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.putRaw(type.getProperties().get(i).getName(), row[i]);
            }
            col.add(obj);
        }
        return col;
    }

    /** pks of the entity's rows matching the filters, in order, each once */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBys, int limit) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : query(entity, "id", filters, orderBys).run(0, -1)) {
            ids.add(row[0]);
            if (limit >= 0 && ids.size() >= limit) {
                break;
            }
        }
        return new ArrayList<>(ids);
    }

    /** rows of the query: main entities once each, an entry queried by its name once per entry row */
    public static int count(String entity, QFilter[] filters) {
        return Metadata.exists(entity) ? ids(entity, filters, null, -1).size() : query(entity, "id", filters, null).run(0, -1).size();
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBys) {
        return Store.load(Metadata.type(entity), ids(entity, filters, orderBys, -1)).toArray(new DynamicObject[0]);
    }

}
