// Stand-in for the Cosmic host's DB: raw SQL (KSQL) on the one H2 database that the ORM also uses.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.host.data.DataException;
import kd.bos.host.data.HostDatabase;
import kd.bos.host.data.Ksql;
import kd.bos.host.data.MemDataSet;
import kd.bos.host.data.Store;
import kd.bos.host.data.Transactions;
import kd.bos.host.data.Values;

public class DB {
    /**
     * The route argument is ignored in this stub, so every call runs on a single database, whereas
     * the host picks the database from the route.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Transactions.with(conn -> {
            try (PreparedStatement ps = prepare(conn, Ksql.toH2(conn, sql), params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new DataException(e.getMessage(), e);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i).toLowerCase());
                types.add(kind(md.getColumnType(i)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Values.convert(types.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return MemDataSet.of(names, types, rows);
        });
    }

    private static String kind(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return "long";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "integer";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "decimal";
            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
                return "string";
            default:
                return "any";
        }
    }

    /** runs the statement(s); true when done (a failure throws) */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        List<String> statements = params == null || params.length == 0 ? Ksql.split(sql) : java.util.Collections.singletonList(sql);
        return Transactions.with(conn -> {
            for (String st : statements) {
                String h2 = Ksql.toH2(conn, st);
                if (h2 != null) {
                    try (PreparedStatement ps = prepare(conn, h2, params)) {
                        ps.execute();
                    }
                }
            }
            return true;
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Transactions.with(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(Ksql.toH2(conn, sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) params[i];
                ps.setObject(i + 1, Values.toDb(p.getValue()), p.getDbType());
            } else {
                ps.setObject(i + 1, Values.toDb(params[i]));
            }
        }
    }

    public static long genLongId(String table) {
        return Store.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static String genStringId(String table) {
        return Store.newStringId();
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return Transactions.with(conn -> HostDatabase.tableExists(conn, table));
    }

    public static boolean exitsIndex(DBRoute route, String table, String index) {
        return Transactions.with(conn -> {
            try (ResultSet rs = conn.getMetaData().getIndexInfo(null, null, table.toUpperCase(), false, false)) {
                while (rs.next()) {
                    if (index.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return Transactions.with(conn -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
            return names;
        });
    }
}
