// Host-internal: the one H2 database behind DB, ORM and the service helpers; creates the metadata's tables at start.
package kd.bos.host.data;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.data.EntityProperty.Kind;

public final class HostDatabase {
    private static volatile JdbcConnectionPool pool;

    private HostDatabase() {
    }

    /** Opens the database (H2 in SQL Server mode, as the code's KSQL is written), creates missing tables, adds preset rows. */
    public static synchronized void init(String jdbcUrl) {
        String url = jdbcUrl;
        if (!url.toUpperCase().contains(";MODE=")) {
            // VALUE is a plain column alias in the customer databases the code's SQL is written for
            url += ";MODE=MSSQLServer;IGNORECASE=TRUE;LOCK_TIMEOUT=20000;NON_KEYWORDS=VALUE";
        }
        if (url.contains(":mem:") && !url.toUpperCase().contains("DB_CLOSE_DELAY")) {
            url += ";DB_CLOSE_DELAY=-1";
        }
        if (pool != null) {
            pool.dispose();
        }
        pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(64);
        List<String> names = Metadata.allNames();
        Transactions.inTx(conn -> {
            try (Statement st = conn.createStatement()) {
                // the platform's record of executed deploy scripts
                st.execute("CREATE TABLE IF NOT EXISTS T_BAS_DEPLOYINFODETAIL (FDETAILID BIGINT NOT NULL PRIMARY KEY,"
                        + " FENTRYID BIGINT DEFAULT 0 NOT NULL, FEXECTIME DATETIME, FFILENAME NVARCHAR(255) DEFAULT ' ' NOT NULL)");
            }
            for (String name : names) {
                MainEntityType type = Metadata.type(name);
                if (type.getTable() != null) {
                    createTables(conn, type);
                }
            }
            return null;
        });
        for (String name : names) {
            insertRows(name);
        }
    }

    /** re-reads an entity's metadata and adds its missing tables and columns */
    public static void refresh(String entity) {
        Metadata.forget(entity);
        MainEntityType type = Metadata.type(entity);
        if (type.getTable() != null) {
            Transactions.inTx(conn -> {
                createTables(conn, type);
                return null;
            });
        }
    }

    public static Connection open() throws SQLException {
        if (pool == null) {
            throw new IllegalStateException("数据库未初始化：先调用 HostDatabase.init(jdbcUrl)");
        }
        return pool.getConnection();
    }

    private static void createTables(Connection conn, DynamicObjectType type) throws SQLException {
        HostTable t = type.getTable();
        if (t == null) {
            return;
        }
        List<String> cols = new ArrayList<>();
        cols.add(t.pkColumn + ("string".equals(((EntityProperty) type.getProperties().get(0)).type) ? " VARCHAR(36)" : " BIGINT") + " NOT NULL PRIMARY KEY");
        if (t.ownerColumn != null) {
            cols.add(t.ownerColumn + " BIGINT DEFAULT 0 NOT NULL");
        }
        List<String> lang = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            EntityProperty p = (EntityProperty) ip;
            if (p.kind == Kind.ENTRY || p.kind == Kind.MULBASEDATA) {
                createTables(conn, p.itemType);
            } else if (p.multilang) {
                lang.add(p.column + " NVARCHAR");
            } else if (p.column != null && !p.column.equalsIgnoreCase(t.pkColumn) && !p.column.equalsIgnoreCase(t.ownerColumn)) {
                cols.add(p.column + " " + sqlType(p));
            }
        }
        createTable(conn, t.name, cols);
        if (t.multilang) {
            lang.add(0, "fpkid VARCHAR(36) NOT NULL PRIMARY KEY");
            lang.add(1, t.pkColumn + " BIGINT DEFAULT 0 NOT NULL");
            lang.add(2, "flocaleid VARCHAR(10) DEFAULT ' ' NOT NULL");
            createTable(conn, t.localeTable(), lang);
        }
    }

    private static void createTable(Connection conn, String table, List<String> cols) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        try (Statement st = conn.createStatement()) {
            if (!tableExists(conn, table)) {
                st.execute("CREATE TABLE " + table + " (" + String.join(", ", cols) + ")");
                return;
            }
            for (String col : cols) {
                String name = col.substring(0, col.indexOf(' '));
                try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), name.toUpperCase())) {
                    if (!rs.next()) {
                        st.execute("ALTER TABLE " + table + " ADD COLUMN " + col.replace(" PRIMARY KEY", ""));
                    }
                }
            }
        }
    }

    public static boolean tableExists(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        }
    }

    private static String sqlType(EntityProperty p) {
        if (p.kind == Kind.BASEDATA) {
            return "BIGINT DEFAULT 0";
        }
        switch (p.type) {
            case "largetext":
                return "NCLOB";
            case "integer":
                return "INT DEFAULT 0";
            case "long":
                return "BIGINT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
            case "datetime":
                return "DATETIME";
            default:
                return "NVARCHAR";
        }
    }

    /** preset rows of the metadata, added when their id is absent */
    private static void insertRows(String name) {
        JSONArray rows = Metadata.json(name).getJSONArray("rows");
        MainEntityType type = Metadata.type(name);
        if (rows == null || rows.isEmpty() || type.getTable() == null) {
            return;
        }
        List<DynamicObject> missing = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            long id = row.getLongValue("id");
            if (id != 0 && Store.exists(type, id)) {
                continue;
            }
            DynamicObject obj = new DynamicObject(type);
            fill(obj, row);
            missing.add(obj);
        }
        if (!missing.isEmpty()) {
            Store.save(missing.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (String key : row.keySet()) {
            Object v = row.get(key);
            if (v instanceof JSONArray) {
                for (Object item : (JSONArray) v) {
                    DynamicObject sub = obj.getDynamicObjectCollection(key).addNew();
                    if (item instanceof JSONObject) {
                        fill(sub, (JSONObject) item);
                    } else {
                        sub.set("fbasedataid", item);
                    }
                }
            } else {
                obj.set(key, v);
            }
        }
    }
}
