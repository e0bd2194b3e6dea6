// Stand-in for the Cosmic host's KSQL DbType: database kinds by KSQL type code.
package kd.bos.ksql;

public class DbType {
    public static final int ORACLE = 2;
    public static final int MS_SQL_SERVER = 3;
    public static final int POSTGRESQL = 5;
    public static final int MYSQL = 6;

    public static String getName(int dbType) {
        switch (dbType) {
            case ORACLE:
                return "Oracle";
            case MS_SQL_SERVER:
                return "MSSQL";
            case POSTGRESQL:
                return "PostgreSQL";
            case MYSQL:
                return "MySQL";
            case 10:
                return "Derby";
            case 11:
                return "DM";
            case 12:
                return "GS";
            case 13:
                return "GS100";
            case 20:
                return "YashanDB";
            default:
                return "Unknown";
        }
    }
}
