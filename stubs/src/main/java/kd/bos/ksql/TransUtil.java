// Stand-in for the Cosmic host's KSQL TransUtil: KSQL (SQL Server flavoured) to the SQL of a target database.
package kd.bos.ksql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {
    private static final Pattern TS = Pattern.compile("\\{ts\\s*'([^']*)'\\s*\\}");

    public static String translate(String ksql, int dbType, FormatOptions options) {
        String sql = ksql.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        Matcher m = TS.matcher(sql);
        sql = m.replaceAll(dbType == DbType.MS_SQL_SERVER ? "{ts '$1'}" : "TIMESTAMP '$1'");
        switch (dbType) {
            case DbType.MS_SQL_SERVER:
                return sql.replaceAll("(?i)\\bNCLOB\\b", "NVARCHAR(MAX)");
            case DbType.MYSQL:
                return sql.replaceAll("(?i)\\bNCLOB\\b", "LONGTEXT");
            case DbType.ORACLE:
                return sql.replaceAll("(?i)\\bDATETIME\\b", "TIMESTAMP").replaceAll("(?i)\\bBIGINT\\b", "NUMBER(19)")
                        .replaceAll("(?i)\\bVARCHAR\\b", "VARCHAR2");
            default:
                return sql.replaceAll("(?i)\\bDATETIME\\b", "TIMESTAMP").replaceAll("(?i)\\bNCLOB\\b", "TEXT")
                        .replaceAll("(?i)\\bNVARCHAR\\b", "VARCHAR");
        }
    }
}
