// Host-internal: a property of an entity type built from the program's metadata (simple, base data, multi base data, entry).
package kd.bos.host.data;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityProperty implements IDataEntityProperty {
    public enum Kind { SIMPLE, BASEDATA, MULBASEDATA, ENTRY }

    public final String name;
    public final Kind kind;
    /** string, largetext, integer, long, decimal, boolean, date, datetime (simple) */
    public final String type;
    public final String column;
    public boolean multilang;
    /** base data: the target entity */
    public String target;
    /** entry / multi base data: the row type */
    public DynamicObjectType itemType;
    /** 新建数据的默认值（元数据字段的 default；日期 "now" 为当前时间，基础资料为其 id） */
    public Object initial;

    public EntityProperty(String name, Kind kind, String type, String column) {
        this.name = name;
        this.kind = kind;
        this.type = type;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** 新建数据时的值，没有默认值时为 null */
    public Object initialValue() {
        if (initial == null) {
            return null;
        }
        return "now".equals(initial) ? new Date() : convert(initial);
    }

    public Object defaultValue() {
        if (kind != Kind.SIMPLE || multilang || "any".equals(type)) {
            return null;
        }
        switch (type) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "date":
            case "datetime":
                return null;
            default:
                return "";
        }
    }

    /** Turns a value given by the code or read from the database into this property's Java type. */
    public Object convert(Object v) {
        if (kind != Kind.SIMPLE || multilang) {
            return v;
        }
        return Values.convert(type, v);
    }

    public static Date toDate(Object v) {
        return (Date) Values.convert("datetime", v);
    }
}
