/*
 * Builds the modification record for an audit log entry by comparing monitored fields of an object
 * before and after a change. buildMainEntry splits the monitored names into header fields and
 * "entry.field" names grouped by entry, and records header values through addFields. It then
 * matches entry rows by primary key in addEntry, marking each row as added, modified or deleted.
 * toText renders every value as text.
 */
package kd.bos.mc.auditlog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.EntityModifyInfo;
import kd.bos.mc.mode.FieldModifyInfo;

/**
 * 比对数据修改前后的监控字段，生成审计日志的修改内容
 */
public class BizModifyDirtyManager {

    private static final String FLAG_ADD = "+";
    private static final String FLAG_DEL = "-";
    private static final String FLAG_MODIFY = "*";

    private BizModifyDirtyManager() {
    }

    /**
     * 构建单据的修改信息
     *
     * @param data          当前数据
     * @param cached        修改前的数据
     * @param isDelete      是否删除
     * @param isNew         是否新增
     * @param monitorFields 监控字段，分录字段为"分录.字段"
     */
    public static EntityModifyInfo buildMainEntry(DynamicObject data, DynamicObject cached, boolean isDelete,
                                                  boolean isNew, String... monitorFields) {
        // data must be non-null; the record is keyed by its primary key and entity name.
        EntityModifyInfo info = new EntityModifyInfo(String.valueOf(data.getPkValue()), data.getDataEntityType().getName());
        if (isDelete) {
            info.setFlag(FLAG_DEL);
            // A deletion records only the "-" flag, with no field values.
            return info;
        }
        info.setFlag(isNew ? FLAG_ADD : FLAG_MODIFY);
        // A new object is compared against null, so every field gets a null old value.
        DynamicObject old = isNew ? null : cached;
        List<String> fields = new ArrayList<>();
        Map<String, List<String>> entryFields = new LinkedHashMap<>();
        for (String field : monitorFields) {
            // Splits at the first dot: "entryentity.ips" goes to entry "entryentity" as field
            // "ips", and "a.b.c" becomes entry "a" with field "b.c". The LinkedHashMap keeps
            // entries in the order they are first named.
            int idx = field.indexOf('.');
            if (idx < 0) {
                fields.add(field);
            } else {
                entryFields.computeIfAbsent(field.substring(0, idx), k -> new ArrayList<>()).add(field.substring(idx + 1));
            }
        }
        addFields(info, data, old, fields);
        for (Map.Entry<String, List<String>> entry : entryFields.entrySet()) {
            addEntry(info, data, old, entry.getKey(), entry.getValue());
        }
        return info;
    }

    /**
     * 单据编号：单据取billno，基础资料取number，都没有时为空
     */
    public static String getBillNo(DynamicObject data) {
        // Prefers billno; otherwise number is used if present, else "". An entity with number but
        // no billno yields its number value.
        String field = data.getDataEntityType().getProperties().containsKey("billno") ? "billno" : "number";
        return data.getDataEntityType().getProperties().containsKey(field) ? data.getString(field) : "";
    }

    private static void addEntry(EntityModifyInfo info, DynamicObject data, DynamicObject old, String entryName,
                                 List<String> fields) {
        // Old rows are indexed by primary key, and each match is removed, so after the loop only
        // the rows missing from the new data remain.
        Map<Object, DynamicObject> oldRows = new LinkedHashMap<>();
        if (old != null) {
            for (DynamicObject row : old.getDynamicObjectCollection(entryName)) {
                oldRows.put(row.getPkValue(), row);
            }
        }
        for (DynamicObject row : data.getDynamicObjectCollection(entryName)) {
            DynamicObject oldRow = oldRows.remove(row.getPkValue());
            EntityModifyInfo child = new EntityModifyInfo(String.valueOf(row.getPkValue()), entryName);
            // A row whose key is absent from the old data is marked "+"; otherwise it is marked
            // "*".
            child.setFlag(oldRow == null ? FLAG_ADD : FLAG_MODIFY);
            addFields(child, row, oldRow, fields);
            // A child that EntityModifyInfo reports as empty is not attached; deleted rows below
            // are always attached.
            if (!child.isEmpty()) {
                info.addChild(entryName, child);
            }
        }
        // Leftover old rows no longer exist in the new data and are recorded with "-" and no
        // fields.
        for (DynamicObject oldRow : oldRows.values()) {
            EntityModifyInfo child = new EntityModifyInfo(String.valueOf(oldRow.getPkValue()), entryName);
            child.setFlag(FLAG_DEL);
            info.addChild(entryName, child);
        }
    }

    private static void addFields(EntityModifyInfo info, DynamicObject data, DynamicObject old, List<String> fields) {
        for (String field : fields) {
            // Each listed field is recorded with its old and new text; no comparison of the two
            // happens here.
            String oldValue = old == null ? null : toText(old.get(field));
            info.addField(field, new FieldModifyInfo(oldValue, toText(data.get(field)), field));
        }
    }

    /**
     * 字段值转为文本，基础资料取主键
     */
    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        // Reference values such as base data are reduced to their primary key text.
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }
}
