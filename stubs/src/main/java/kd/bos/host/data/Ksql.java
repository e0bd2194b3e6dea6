// Host-internal: turns the code's KSQL (SQL Server flavoured, with Kingdee's IF NOT EXISTS / P_ALTERPK idioms) into H2 SQL.
package kd.bos.host.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ksql {
    private static final Pattern IF_TABLE = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+TABLE\\s+");
    private static final Pattern IF_INDEX = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+(UNIQUE\\s+)?((NON)?CLUSTERED\\s+)?INDEX\\s+");
    private static final Pattern ALTER_PK = Pattern.compile(
            "(?is)^\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'.*$");
    private static final Pattern SELECT_INTO = Pattern.compile("(?is)^\\s*select\\s+(.*?)\\s+into\\s+(\\w+)\\s+from\\s+(.*)$");

    private Ksql() {
    }

    /** statements of a script, split on ';' outside quotes */
    public static List<String> split(String sql) {
        List<String> list = new ArrayList<>();
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                add(list, sql.substring(from, i));
                from = i + 1;
            }
        }
        add(list, sql.substring(from));
        return list;
    }

    private static void add(List<String> list, String s) {
        if (!s.trim().isEmpty()) {
            list.add(s.trim());
        }
    }

    /** the H2 form of one statement, or null when there is nothing to do (a primary key already there) */
    public static String toH2(Connection conn, String sql) throws SQLException {
        Matcher m = IF_TABLE.matcher(sql);
        if (m.find()) {
            return "CREATE TABLE IF NOT EXISTS " + sql.substring(m.end());
        }
        m = IF_INDEX.matcher(sql);
        if (m.find()) {
            return "CREATE " + (m.group(1) == null ? "" : "UNIQUE ") + "INDEX IF NOT EXISTS " + sql.substring(m.end());
        }
        m = ALTER_PK.matcher(sql);
        if (m.matches()) {
            String table = m.group(2);
            try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table.toUpperCase())) {
                if (rs.next()) {
                    return null;
                }
            }
            return "ALTER TABLE " + table + " ADD CONSTRAINT " + m.group(1) + " PRIMARY KEY (" + m.group(3) + ")";
        }
        m = SELECT_INTO.matcher(sql);
        if (m.matches()) {
            return "CREATE TABLE " + m.group(2) + " AS SELECT " + m.group(1) + " FROM " + m.group(3);
        }
        return sql;
    }
}
