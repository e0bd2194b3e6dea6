// Host-internal: loads, saves and deletes whole data entities (main row, _l rows, entries, sub-entries, multi base data).
package kd.bos.host.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.EntityProperty.Kind;

public final class Store {
    private static final long EPOCH = 1420041600000L;
    private static final AtomicLong LAST_ID = new AtomicLong();

    private Store() {
    }

    /** a new long id, time based so that ids keep growing across restarts */
    public static long newId() {
        long base = (System.currentTimeMillis() - EPOCH) << 22;
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, base));
    }

    public static String newStringId() {
        return Long.toString(newId(), 36).toUpperCase();
    }

    public static boolean exists(DynamicObjectType type, Object pk) {
        HostTable t = type.getTable();
        return Transactions.with(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + t.name + " WHERE " + t.pkColumn + " = ?")) {
                ps.setObject(1, Values.toDb(pk));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
    }

    /** a base data value read on demand */
    public static DynamicObject loadReference(String entity, long id) {
        List<DynamicObject> list = load(Metadata.type(entity), java.util.Collections.singletonList(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** the entities with these pks, in the pks' order (missing ones left out) */
    public static List<DynamicObject> load(DynamicObjectType type, Collection<?> pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            Object v = Values.convert("long", pk);
            if (v != null && !keys.contains(v)) {
                keys.add(v);
            }
        }
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        if (type.getTable() == null) {
            throw new IllegalArgumentException("实体没有数据表：" + type.getName());
        }
        Map<Object, List<DynamicObject>> byPk = Transactions.with(conn -> rows(conn, type, type.getTable().pkColumn, keys));
        List<DynamicObject> result = new ArrayList<>();
        for (Object k : keys) {
            List<DynamicObject> l = byPk.get(k);
            if (l != null) {
                result.addAll(l);
            }
        }
        return result;
    }

    /** rows of the type whose column is one of keys, grouped by that column, with their _l rows and children */
    private static Map<Object, List<DynamicObject>> rows(Connection conn, DynamicObjectType type, String column,
                                                        List<Object> keys) throws SQLException {
        HostTable t = type.getTable();
        Map<Object, List<DynamicObject>> grouped = new LinkedHashMap<>();
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        boolean seq = type.getProperties().containsKey("seq") && t.ownerColumn != null;
        for (List<Object> chunk : chunks(keys)) {
            String sql = "SELECT * FROM " + t.name + " WHERE " + column + " IN (" + marks(chunk.size()) + ")"
                    + (seq ? " ORDER BY fseq, " + t.pkColumn : "");
            try (PreparedStatement ps = prepare(conn, sql, chunk); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (IDataEntityProperty ip : type.getProperties()) {
                        EntityProperty p = (EntityProperty) ip;
                        if (p.kind == Kind.BASEDATA) {
                            long id = rs.getLong(p.column);
                            obj.putRaw(p.name, id == 0 ? null : id);
                        } else if (p.kind == Kind.SIMPLE && !p.multilang && p.column != null) {
                            Object v = p.convert(rs.getObject(p.column));
                            obj.putRaw(p.name, v == null ? p.defaultValue() : v);
                        }
                    }
                    Object key = Values.convert("long", rs.getObject(column));
                    grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(obj);
                    byPk.put(obj.getPkValue(), obj);
                }
            }
        }
        if (byPk.isEmpty()) {
            return grouped;
        }
        List<Object> pks = new ArrayList<>(byPk.keySet());
        if (t.multilang) {
            for (List<Object> chunk : chunks(pks)) {
                String sql = "SELECT * FROM " + t.localeTable() + " WHERE " + t.pkColumn + " IN (" + marks(chunk.size()) + ")";
                try (PreparedStatement ps = prepare(conn, sql, chunk); ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject obj = byPk.get(rs.getLong(t.pkColumn));
                        String locale = rs.getString("flocaleid").trim();
                        for (IDataEntityProperty ip : type.getProperties()) {
                            EntityProperty p = (EntityProperty) ip;
                            if (p.multilang) {
                                OrmLocaleValue lv = (OrmLocaleValue) obj.get(p.name);
                                lv.put(locale, (String) Values.plain(rs.getObject(p.column)));
                            }
                        }
                    }
                }
            }
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            EntityProperty p = (EntityProperty) ip;
            if ((p.kind == Kind.ENTRY || p.kind == Kind.MULBASEDATA) && p.itemType.getTable() != null) {
                Map<Object, List<DynamicObject>> children = rows(conn, p.itemType, p.itemType.getTable().ownerColumn, pks);
                for (Map.Entry<Object, List<DynamicObject>> e : children.entrySet()) {
                    DynamicObjectCollection col = byPk.get(e.getKey()).getDynamicObjectCollection(p.name);
                    col.addAll(e.getValue());
                }
            }
        }
        for (DynamicObject obj : byPk.values()) {
            obj.getDataEntityState().setFromDatabase(true, true);
        }
        return grouped;
    }

    /** saves main entities: inserts new ones (giving them ids), updates existing ones, rewrites their rows below */
    public static void save(DynamicObject[] objs) {
        Transactions.inTx(conn -> {
            for (DynamicObject obj : objs) {
                DynamicObjectType type = obj.getDynamicObjectType();
                if (type.getTable() == null) {
                    throw new IllegalArgumentException("实体没有数据表，不能保存：" + type.getName());
                }
                long id = obj.getLong("id");
                boolean exists = id != 0 && exists(type, id);
                write(conn, obj, null, exists);
            }
            return null;
        });
    }

    private static void write(Connection conn, DynamicObject obj, Long owner, boolean exists) throws SQLException {
        DynamicObjectType type = obj.getDynamicObjectType();
        HostTable t = type.getTable();
        long id = Values.toBig(Values.plain(obj.get(t.pkProperty))).longValue();
        if (id == 0) {
            id = newId();
            obj.putRaw(t.pkProperty, id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (owner != null) {
            cols.add(t.ownerColumn);
            vals.add(owner);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            EntityProperty p = (EntityProperty) ip;
            if (p.name.equals(t.pkProperty)) {
                continue;
            }
            if (p.kind == Kind.BASEDATA) {
                Object v = Values.plain(obj.getRaw(p.name));
                cols.add(p.column);
                vals.add(v == null ? 0L : Values.convert("long", v));
            } else if (p.kind == Kind.SIMPLE && !p.multilang && p.column != null) {
                cols.add(p.column);
                vals.add(Values.toDb(p.convert(obj.get(p.name))));
            }
        }
        String sql;
        if (exists) {
            StringBuilder sb = new StringBuilder("UPDATE ").append(t.name).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            }
            sql = sb.append(" WHERE ").append(t.pkColumn).append(" = ?").toString();
            vals.add(id);
            if (cols.isEmpty()) {
                sql = null;
            }
        } else {
            cols.add(0, t.pkColumn);
            vals.add(0, id);
            sql = "INSERT INTO " + t.name + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
        }
        if (sql != null) {
            try (PreparedStatement ps = prepare(conn, sql, vals)) {
                ps.executeUpdate();
            }
        }
        List<Object> self = java.util.Collections.singletonList(id);
        if (t.multilang) {
            writeLocales(conn, obj, t, id, exists);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            EntityProperty p = (EntityProperty) ip;
            if ((p.kind == Kind.ENTRY || p.kind == Kind.MULBASEDATA) && p.itemType.getTable() != null) {
                if (exists) {
                    deleteRows(conn, p.itemType, p.itemType.getTable().ownerColumn, self);
                }
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.name)) {
                    if (row.getDynamicObjectType().getProperties().containsKey("seq") && row.getInt("seq") == 0) {
                        row.putRaw("seq", seq);
                    }
                    seq++;
                    write(conn, row, id, false);
                }
            }
        }
        obj.getDataEntityState().setFromDatabase(true, true);
    }

    private static void writeLocales(Connection conn, DynamicObject obj, HostTable t, long id, boolean exists)
            throws SQLException {
        if (exists) {
            try (PreparedStatement ps = prepare(conn, "DELETE FROM " + t.localeTable() + " WHERE " + t.pkColumn + " = ?",
                    java.util.Collections.singletonList(id))) {
                ps.executeUpdate();
            }
        }
        List<EntityProperty> props = new ArrayList<>();
        Set<String> locales = new LinkedHashSet<>();
        locales.add(LocaleString.CURRENT_LOCALE);
        for (IDataEntityProperty ip : obj.getDynamicObjectType().getProperties()) {
            EntityProperty p = (EntityProperty) ip;
            if (p.multilang) {
                props.add(p);
                locales.addAll(((LocaleString) obj.get(p.name)).keySet());
            }
        }
        for (String locale : locales) {
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            cols.add("fpkid");
            vals.add(newStringId());
            cols.add(t.pkColumn);
            vals.add(id);
            cols.add("flocaleid");
            vals.add(locale);
            for (EntityProperty p : props) {
                cols.add(p.column);
                vals.add(((LocaleString) obj.get(p.name)).get(locale));
            }
            String sql = "INSERT INTO " + t.localeTable() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
            try (PreparedStatement ps = prepare(conn, sql, vals)) {
                ps.executeUpdate();
            }
        }
    }

    /** deletes main entities by pk with everything below them; returns the number of main rows deleted */
    public static int delete(DynamicObjectType type, Collection<?> pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(Values.convert("long", pk));
        }
        if (keys.isEmpty()) {
            return 0;
        }
        return Transactions.inTx(conn -> deleteRows(conn, type, type.getTable().pkColumn, keys));
    }

    private static int deleteRows(Connection conn, DynamicObjectType type, String column, List<Object> keys)
            throws SQLException {
        HostTable t = type.getTable();
        int count = 0;
        for (List<Object> chunk : chunks(keys)) {
            List<Object> pks = new ArrayList<>();
            String in = " IN (" + marks(chunk.size()) + ")";
            try (PreparedStatement ps = prepare(conn, "SELECT " + t.pkColumn + " FROM " + t.name + " WHERE " + column + in, chunk);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    pks.add(rs.getLong(1));
                }
            }
            if (pks.isEmpty()) {
                continue;
            }
            for (IDataEntityProperty ip : type.getProperties()) {
                EntityProperty p = (EntityProperty) ip;
                if ((p.kind == Kind.ENTRY || p.kind == Kind.MULBASEDATA) && p.itemType.getTable() != null) {
                    deleteRows(conn, p.itemType, p.itemType.getTable().ownerColumn, pks);
                }
            }
            if (t.multilang) {
                for (List<Object> c : chunks(pks)) {
                    try (PreparedStatement ps = prepare(conn, "DELETE FROM " + t.localeTable() + " WHERE " + t.pkColumn
                            + " IN (" + marks(c.size()) + ")", c)) {
                        ps.executeUpdate();
                    }
                }
            }
            try (PreparedStatement ps = prepare(conn, "DELETE FROM " + t.name + " WHERE " + column + in, chunk)) {
                count += ps.executeUpdate();
            }
        }
        return count;
    }

    static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, Values.toDb(params.get(i)));
        }
        return ps;
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    private static List<List<Object>> chunks(List<Object> keys) {
        List<List<Object>> list = new ArrayList<>();
        for (int i = 0; i < keys.size(); i += 500) {
            list.add(keys.subList(i, Math.min(keys.size(), i + 500)));
        }
        return list;
    }
}
