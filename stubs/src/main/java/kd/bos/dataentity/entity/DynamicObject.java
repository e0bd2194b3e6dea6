// Stand-in for the Cosmic host's DynamicObject: a data entity whose properties come from its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.EntityProperty;
import kd.bos.host.data.EntityProperty.Kind;
import kd.bos.host.data.HostTable;
import kd.bos.host.data.Store;
import kd.bos.host.data.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("DynamicObject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object initial = p instanceof EntityProperty ? ((EntityProperty) p).initialValue() : null;
            if (initial != null) {
                values.put(p.getName(), initial);
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        String name = type.getTable() == null ? "id" : type.getTable().pkProperty;
        if (type.getProperties().containsKey(name)) {
            set(name, pk);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        HostTable t = type.getTable();
        String pk = t == null ? "id" : t.pkProperty;
        return type.getProperties().containsKey(pk) ? get(pk) : null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException("实体类型" + type.getName() + "中不存在名为" + name + "的属性");
        }
        return p;
    }

    /** "xxx_id" of a base data property "xxx" */
    private EntityProperty baseOfIdName(String name) {
        if (name.length() > 3 && name.regionMatches(true, name.length() - 3, "_id", 0, 3)
                && !type.getProperties().containsKey(name)) {
            IDataEntityProperty p = type.getProperties().get(name.substring(0, name.length() - 3));
            if (p instanceof EntityProperty && ((EntityProperty) p).kind == Kind.BASEDATA) {
                return (EntityProperty) p;
            }
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        EntityProperty idOf = baseOfIdName(name);
        if (idOf != null) {
            Object v = Values.plain(values.get(idOf.name));
            return v == null ? 0L : Values.convert("long", v);
        }
        IDataEntityProperty p = property(name);
        String key = p.getName();
        Object v = values.get(key);
        if (!(p instanceof EntityProperty)) {
            return v;
        }
        EntityProperty ep = (EntityProperty) p;
        switch (ep.kind) {
            case ENTRY:
            case MULBASEDATA:
                if (v == null) {
                    v = new DynamicObjectCollection(ep.itemType, this);
                    values.put(key, v);
                }
                return v;
            case BASEDATA:
                if (v != null && !(v instanceof DynamicObject)) {
                    long id = (Long) Values.convert("long", v);
                    v = id == 0 ? null : Store.loadReference(ep.target, id);
                    values.put(key, v);
                }
                return v;
            default:
                if (ep.multilang) {
                    if (v == null) {
                        v = new OrmLocaleValue();
                        values.put(key, v);
                    }
                    return v;
                }
                return values.containsKey(key) ? v : ep.defaultValue();
        }
    }

    public void set(String name, Object value) {
        EntityProperty idOf = baseOfIdName(name);
        if (idOf != null) {
            set(idOf.name, value);
            return;
        }
        IDataEntityProperty p = property(name);
        String key = p.getName();
        if (p instanceof EntityProperty) {
            EntityProperty ep = (EntityProperty) p;
            if (ep.kind == Kind.ENTRY || ep.kind == Kind.MULBASEDATA) {
                DynamicObjectCollection col = (DynamicObjectCollection) get(key);
                if (col != value) {
                    col.clear();
                    for (DynamicObject row : value == null ? new java.util.ArrayList<DynamicObject>()
                            : (java.util.Collection<DynamicObject>) value) {
                        // multi base data rows of another type (e.g. a form field's) are taken by their base data
                        col.add(ep.kind == Kind.ENTRY || row.getDynamicObjectType() == ep.itemType ? row
                                : baseRow(ep, row.getRaw("fbasedataid")));
                    }
                }
            } else if (ep.kind == Kind.BASEDATA) {
                values.put(key, value instanceof String && ((String) value).trim().isEmpty() ? null : value);
            } else if (ep.multilang) {
                OrmLocaleValue lv = new OrmLocaleValue();
                if (value instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        lv.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                } else if (value != null) {
                    lv.setLocaleValue(value.toString());
                }
                values.put(key, lv);
            } else {
                values.put(key, ep.convert(value));
            }
        } else {
            values.put(key, value);
        }
    }

    private static DynamicObject baseRow(EntityProperty ep, Object base) {
        DynamicObject row = new DynamicObject(ep.itemType);
        row.set("fbasedataid", base);
        return row;
    }

    /** host: whether the type has the property (or "xxx_id" of base data "xxx") */
    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || baseOfIdName(name) != null;
    }

    /** host: the raw kept value (base data may still be a pk) */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** host: stores a value as read from the database, not marking it changed */
    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = Values.plain(get(name));
        return v == null ? 0L : Values.toBig(v).longValue();
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        Object v = Values.plain(get(name));
        return v == null ? 0 : Values.toBig(v).intValue();
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return EntityProperty.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = Values.plain(get(name));
        return v == null ? null : Values.toBig(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
