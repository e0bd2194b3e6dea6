// Host-internal: turns an ORM query (entity, select fields, QFilters, order by, paging) into SQL over the entity tables.
package kd.bos.host.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.EntityProperty.Kind;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;

public class Query {
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
    private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$");

    /** a joined table and the entity type its rows are */
    private static final class Ctx {
        final DynamicObjectType type;
        final String alias;
        final String key;

        Ctx(DynamicObjectType type, String alias, String key) {
            this.type = type;
            this.alias = alias;
            this.key = key;
        }
    }

    /** a resolved column: its SQL and the property it reads (null for an expression) */
    public static final class Col {
        public final String sql;
        public final EntityProperty prop;

        Col(String sql, EntityProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }

        public String type() {
            if (prop == null) {
                return "any";
            }
            return prop.kind != Kind.SIMPLE ? "long" : prop.multilang ? "string" : prop.type;
        }
    }

    private final DynamicObjectType main;
    private final Ctx root;
    private final Map<String, Ctx> ctxs = new HashMap<>();
    private final Map<String, Ctx> joinedEntities = new HashMap<>();
    private final List<String> joins = new ArrayList<>();
    private final List<Object> joinParams = new ArrayList<>();
    private final java.util.Set<QFilter> joined = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int aliasNo;
    /** set when an entry is queried by its name: its rows are the query's rows, "entryid" its pk */
    private Ctx entryRows;

    public final List<String> names = new ArrayList<>();
    public final List<String> types = new ArrayList<>();
    private final List<String> selects = new ArrayList<>();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereParams = new ArrayList<>();
    private String orderBy = "";

    private Query(DynamicObjectType main) {
        if (main.getTable() == null) {
            throw new IllegalArgumentException("实体没有数据表：" + main.getName());
        }
        this.main = main;
        this.root = new Ctx(main, "T0", "");
    }

    private String nextAlias() {
        return "T" + (++aliasNo);
    }

    private static EntityProperty prop(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        return p instanceof EntityProperty ? (EntityProperty) p : null;
    }

    private Ctx child(Ctx ctx, EntityProperty p, String target) {
        String key = ctx.key + "." + p.name.toLowerCase();
        Ctx c = ctxs.get(key);
        if (c != null) {
            return c;
        }
        HostTable pt = ctx.type.getTable();
        String alias = nextAlias();
        if (p.kind == Kind.BASEDATA) {
            DynamicObjectType tt = Metadata.type(target);
            c = new Ctx(tt, alias, key);
            joins.add(" LEFT JOIN " + tt.getTable().name + " " + alias + " ON " + alias + ".fid = " + ctx.alias + "." + p.column);
        } else {
            HostTable ct = p.itemType.getTable();
            c = new Ctx(p.itemType, alias, key);
            joins.add(" LEFT JOIN " + ct.name + " " + alias + " ON " + alias + "." + ct.ownerColumn + " = " + ctx.alias + "." + pt.pkColumn);
        }
        ctxs.put(key, c);
        return c;
    }

    private String localeAlias(Ctx ctx) {
        String key = ctx.key + "#l";
        Ctx c = ctxs.get(key);
        if (c == null) {
            HostTable t = ctx.type.getTable();
            c = new Ctx(ctx.type, nextAlias(), key);
            joins.add(" LEFT JOIN " + t.localeTable() + " " + c.alias + " ON " + c.alias + "." + t.pkColumn + " = "
                    + ctx.alias + "." + t.pkColumn + " AND " + c.alias + ".flocaleid = '" + LocaleString.CURRENT_LOCALE + "'");
            ctxs.put(key, c);
        }
        return c.alias;
    }

    /** finds an entry (or sub-entry) of the type that has the property, for unqualified entry fields */
    private Ctx entryHolding(Ctx ctx, String name) {
        for (IDataEntityProperty ip : ctx.type.getProperties()) {
            EntityProperty p = (EntityProperty) ip;
            if (p.kind == Kind.ENTRY && p.itemType.getTable() != null) {
                if (prop(p.itemType, name) != null && !"id".equalsIgnoreCase(name) && !"seq".equalsIgnoreCase(name)) {
                    return child(ctx, p, null);
                }
            }
        }
        return null;
    }

    /** resolves a property path ("a", "base.number", "entry.field", "otherentity.field") to a column */
    public Col resolve(String path) {
        String[] segs = path.trim().split("\\.");
        Ctx ctx = root;
        int i = 0;
        if (segs.length > 1 && prop(main, segs[0]) == null) {
            Ctx joined = joinedEntities.get(segs[0].toLowerCase());
            if (joined != null) {
                ctx = joined;
                i = 1;
            } else if (segs[0].equalsIgnoreCase(main.getName())) {
                i = 1;
            } else {
                Ctx entry = entryNamed(root, segs[0]);
                if (entry != null) {
                    ctx = entry;
                    i = 1;
                }
            }
        }
        for (; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            EntityProperty p = prop(ctx.type, seg);
            if (p == null && entryRows != null && ctx == root && "entryid".equalsIgnoreCase(seg)) {
                return new Col(entryRows.alias + "." + entryRows.type.getTable().pkColumn, prop(entryRows.type, "id"));
            }
            if (p == null && last && seg.toLowerCase().endsWith("_id")) {
                EntityProperty base = prop(ctx.type, seg.substring(0, seg.length() - 3));
                if (base != null && base.kind == Kind.BASEDATA) {
                    return new Col(ctx.alias + "." + base.column, base);
                }
            }
            if (p == null && ctx.type.getTable() != null && "fid".equals(ctx.type.getTable().ownerColumn)
                    && "fpkid".equals(ctx.type.getTable().pkColumn)) {
                // a multi base data row: other names are the referenced base data's
                EntityProperty base = prop(ctx.type, "fbasedataid");
                if (last && "id".equalsIgnoreCase(seg)) {
                    return new Col(ctx.alias + "." + base.column, base);
                }
                ctx = child(ctx, base, base.target);
                p = prop(ctx.type, seg);
            }
            if (p == null) {
                Ctx entry = entryHolding(ctx, seg);
                if (entry == null) {
                    throw new IllegalArgumentException("实体" + main.getName() + "中不存在属性：" + path);
                }
                ctx = entry;
                p = prop(ctx.type, seg);
            }
            if (p.kind == Kind.SIMPLE) {
                if (!last) {
                    throw new IllegalArgumentException("实体" + main.getName() + "中不存在属性：" + path);
                }
                return new Col((p.multilang ? localeAlias(ctx) : ctx.alias) + "." + p.column, p);
            }
            if (p.kind == Kind.BASEDATA && last) {
                return new Col(ctx.alias + "." + p.column, p);
            }
            if (p.kind == Kind.MULBASEDATA && last) {
                // as the host does, a multi base data field reads as its owner's pk (the key of its rows)
                return new Col(ctx.alias + "." + ctx.type.getTable().pkColumn, p);
            }
            if (last) {
                throw new IllegalArgumentException("不能直接查询分录：" + path);
            }
            ctx = child(ctx, p, p.target);
        }
        throw new IllegalArgumentException("属性路径为空：" + path);
    }

    private Ctx entryNamed(Ctx ctx, String name) {
        for (IDataEntityProperty ip : ctx.type.getProperties()) {
            EntityProperty p = (EntityProperty) ip;
            if (p.kind == Kind.ENTRY && p.itemType.getTable() != null) {
                if (p.name.equalsIgnoreCase(name)) {
                    return child(ctx, p, null);
                }
                Ctx sub = null;
                for (IDataEntityProperty sp : p.itemType.getProperties()) {
                    EntityProperty s = (EntityProperty) sp;
                    if (s.kind == Kind.ENTRY && s.name.equalsIgnoreCase(name)) {
                        sub = child(child(ctx, p, null), s, null);
                    }
                }
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** the select list: "a, b.c as d, ' ' as e" */
    public Query select(String fields) {
        for (String item : splitTop(fields)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String expr = item;
            String alias = null;
            Matcher m = AS.matcher(item);
            if (m.matches()) {
                expr = m.group(1).trim();
                alias = m.group(2);
            }
            Col col = PATH.matcher(expr).matches() ? resolve(expr) : new Col(expr, null);
            selects.add(col.sql + " AS c" + selects.size());
            names.add(alias == null ? expr : alias);
            types.add(col.type());
        }
        return this;
    }

    public Query where(QFilter[] filters) {
        if (filters == null) {
            return this;
        }
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            render(f, sb, whereParams);
            if (sb.length() > 0) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(sb);
            }
        }
        return this;
    }

    private void render(QFilter f, StringBuilder sb, List<Object> params) {
        StringBuilder own = new StringBuilder();
        if (f.getJoinEntityProperty() != null) {
            if (!joined.contains(f)) {
                join(f);
            }
            own.append("1 = 1");
        } else {
            condition(f, own, params);
        }
        for (QFilter.Nest n : f.getNests()) {
            StringBuilder nb = new StringBuilder();
            render(n.filter, nb, params);
            own.insert(0, "(").append(' ').append(n.op.toUpperCase()).append(' ').append(nb).append(')');
        }
        sb.append('(').append(own).append(')');
    }

    /** the query of an entity (or of an entry's rows, by the entry's name): joins of QFilter.join first, so fields of joined entities resolve anywhere */
    public static Query of(String entity, String fields, QFilter[] filters, String orderBys) {
        String owner = Metadata.exists(entity) ? null : Metadata.entryOwner(entity);
        Query q = new Query(Metadata.type(owner == null ? entity : owner));
        if (owner != null) {
            q.entryRows = q.entryNamed(q.root, entity);
            int at = q.joins.size() - 1;
            q.joins.set(at, q.joins.get(at).replace(" LEFT JOIN ", " INNER JOIN "));
        }
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && filters[i].getJoinEntityProperty() != null) {
                q.join(filters[i]);
            }
        }
        return q.select(fields).where(filters).orderBy(orderBys);
    }

    private void join(QFilter f) {
        joined.add(f);
        String jp = f.getJoinEntityProperty();
        int dot = jp.indexOf('.');
        String entity = jp.substring(0, dot);
        Col left = resolve(f.getProperty());
        DynamicObjectType jt = Metadata.type(entity);
        Ctx c = new Ctx(jt, nextAlias(), "@" + entity.toLowerCase());
        joinedEntities.put(entity.toLowerCase(), c);
        ctxs.put(c.key, c);
        int at = joins.size();
        joins.add("");
        Col right = resolve(jp);
        StringBuilder on = new StringBuilder(right.sql + " = " + left.sql);
        List<Object> params = new ArrayList<>();
        if (f.getJoinFilter() != null) {
            on.append(" AND ");
            render(f.getJoinFilter(), on, params);
        }
        String kind = f.getJoinHint() == ORMHint.JoinHint.LEFT ? " LEFT JOIN " : " INNER JOIN ";
        joins.set(at, kind + jt.getTable().name + " " + c.alias + " ON " + on);
        joinParams.addAll(params);
    }

    private void condition(QFilter f, StringBuilder sb, List<Object> params) {
        Col col = resolve(f.getProperty());
        String cp = f.getCP();
        Object v = f.getValue();
        switch (cp) {
            case "is null":
                sb.append(col.sql).append(" IS NULL");
                return;
            case "is not null":
                sb.append(col.sql).append(" IS NOT NULL");
                return;
            case "in":
            case "not in":
                List<Object> vs = values(v);
                if (vs.isEmpty()) {
                    sb.append("in".equals(cp) ? "1 = 0" : "1 = 1");
                    return;
                }
                sb.append(col.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    params.add(toDb(col, vs.get(i)));
                }
                sb.append(')');
                return;
            case "like":
            case "not like":
                sb.append(col.sql).append("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
                params.add(v == null ? null : v.toString());
                return;
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (v == null) {
                    sb.append(col.sql).append("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                sb.append(col.sql).append(' ').append("!=".equals(cp) ? "<>" : cp).append(" ?");
                params.add(toDb(col, v));
                return;
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) v));
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static Object toDb(Col col, Object v) {
        v = Values.plain(v);
        if (v != null && col.prop != null && !(v instanceof String && ((String) v).isEmpty() && !"string".equals(col.type()))) {
            String t = col.type();
            if (!"any".equals(t) && !"largetext".equals(t)) {
                try {
                    v = Values.convert(t, v);
                } catch (IllegalArgumentException e) {
                    // not of the field's type: the database compares it as given
                }
            }
        }
        return Values.toDb(v);
    }

    public Query orderBy(String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return this;
        }
        List<String> parts = new ArrayList<>();
        for (String item : splitTop(orderBys)) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String dir = w.length > 1 ? " " + w[1].toUpperCase() : "";
            int sel = indexOfName(w[0]);
            String sql;
            if (sel >= 0) {
                sql = "c" + sel;
            } else if (PATH.matcher(w[0]).matches()) {
                sql = resolve(w[0]).sql;
            } else {
                sql = w[0];
            }
            parts.add(sql + dir);
        }
        orderBy = parts.isEmpty() ? "" : " ORDER BY " + String.join(", ", parts);
        return this;
    }

    private int indexOfName(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public String sql(int start, int limit) {
        StringBuilder sb = new StringBuilder("SELECT ").append(String.join(", ", selects))
                .append(" FROM ").append(main.getTable().name).append(" T0");
        for (String j : joins) {
            sb.append(j);
        }
        sb.append(where).append(orderBy);
        if (start > 0 || limit >= 0) {
            sb.append(" OFFSET ").append(Math.max(start, 0)).append(" ROWS");
            if (limit >= 0) {
                sb.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
            }
        }
        return sb.toString();
    }

    public List<Object> params() {
        List<Object> all = new ArrayList<>(joinParams);
        all.addAll(whereParams);
        return all;
    }

    /** runs the query; each row holds the select list's values in the properties' Java types */
    public List<Object[]> run(int start, int limit) {
        String sql = sql(start, limit);
        List<Object> params = params();
        return Transactions.with(conn -> rows(conn, sql, params));
    }

    private List<Object[]> rows(Connection conn, String sql, List<Object> params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[names.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = Values.convert(types.get(i), rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** splits on commas outside brackets and quotes */
    public static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(s.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(s.substring(from));
        return parts;
    }
}
