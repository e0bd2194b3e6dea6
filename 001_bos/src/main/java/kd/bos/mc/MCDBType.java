/*
 * Enumerates the supported database kinds. Each constant carries a numeric type code, a second
 * code read by getKsType, a default port, a lower-case name and a default instance. Static lookups
 * turn a stored name or code back into a constant and fall back to MYSQL when nothing matches.
 * Capability checks test membership in fixed arrays. getDriver gives the JDBC driver class, and
 * getURL builds the connection string from MCDBAddress.getUrls. checkInvalidUrl rejects risky
 * MYSQL connection strings.
 */
package kd.bos.mc;

import java.util.List;

import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public enum MCDBType {
    /**
     * 各种类型的数据库类型,端口
     */
    ORACLE(0, 2, 1521, "oracle", "orcl"),
    POSTGRES(1, 5, 5432, "postgresql", "postgres"),
    MYSQL(2, 6, 3306, "mysql", ""),
    DM(3, 11, 5236, "dameng", ""),
    GS(4, 12, 1888, "gauss", ""),
    GS_100(5, 13, 1888, "gauss100", ""),
    SQL_SERVER(6, 3, 1433, "sqlserver", ""),
    /**
     * XDB shares the second code and port of MYSQL but has its own name, driver and URL form.
     */
    XDB(7, 6, 3306, "xdb", ""),
    POSTGRES_SHARED(8, 5, 5432, "postgresql_shared", "public"),
    /**
     * Codes 9 and 11 to 13 belong to no constant, so getByDbType(9) falls back to MYSQL.
     */
    DERBY(10, 10, 1527, "derby", ""),

    OPENGAUSS(14, 5, 5432, "opengauss", ""),
    KINGBASE(15, 5, 54322, "kingbase", "system"),
    VASTBASE(16, 5, 5432, "vastbase", ""),
    TDSQL(17, 6, 3306, "tdsql", ""),
    GBASE(18, 5, 5432, "gbase", "postgres"),
    /**
     * TIDB uses the MySQL driver and URL form, but its default port is 5432 rather than 3306.
     */
    TIDB(19, 6, 5432, "tidb", ""),
    YASHANDB(20, 20, 1688, "yashandb", ""),


    ;
    private int dbType;
    private int ksType;
    private int dbPort;
    private String dbName;
    /**
     * getURL uses this default when the caller passes an empty instance; an empty string here
     * means there is no default.
     */
    private String dbInstance;

    MCDBType(int dbType, int ksType, int dbPort, String dbName, String dbInstance) {
        this.dbType = dbType;
        this.ksType = ksType;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbInstance = dbInstance;
    }

    public int getDbType() {
        return dbType;
    }

    public int getKsType() {
        return this.ksType;
    }


    public int getDbPort() {
        return dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbInstance() {
        return this.dbInstance;
    }

    /**
     * These are the types for which mustInputInstance is true. MYSQL, DM, GS, GS_100, TDSQL, TIDB
     * and YASHANDB are not in the list.
     */
    private final static MCDBType[] NEED_INSTANCE_TYPES = {ORACLE, POSTGRES, POSTGRES_SHARED,
            SQL_SERVER, XDB, OPENGAUSS, KINGBASE, DERBY, VASTBASE, GBASE};

    /**
     * 获取支持的创建db类型
     */
    public static final MCDBType[] SUPPORTED_CREATE_TYPES = {POSTGRES, MYSQL};

    /**
     * 获取支持集群db类型
     */
    public static final MCDBType[] SUPPORTED_CLUSTER = {ORACLE, POSTGRES, DM, TDSQL};

    /**
     * 获取支持检查存储过程的db类型
     */
    public static final MCDBType[] SUPPORTED_CHECK_PROCEDURES = {POSTGRES, MYSQL};
    /**
     * 根据数据库名称获取数据库类型
     *
     * @param dbName
     */
    public static MCDBType getByDbName(String dbName) {
        // Matches case-insensitively, so "Oracle" finds ORACLE. An unknown name returns MYSQL
        // instead of failing, and a null dbName throws NullPointerException.
        for (MCDBType value : MCDBType.values()) {
            if (dbName.equalsIgnoreCase(value.dbName)) {
                return value;
            }
        }
        return MYSQL;
    }

    /**
     * 根据实例类型获取数据库类型
     *
     * @param dbType
     */
    public static MCDBType getByDbType(int dbType) {
        // Returns the first constant whose dbType equals the code. The codes here are all
        // distinct, and an unknown code such as 9 gives MYSQL.
        for (MCDBType value : MCDBType.values()) {
            if (dbType == value.dbType) {
                return value;
            }
        }
        return MYSQL;
    }

    /**
     * 根据实例类型获取数据库类型
     * type为空时取type4Login对应的类型，否则按type名称获取
     *
     * @param type
     * @param type4Login
     */
    public static MCDBType getByDbType(String type, int type4Login) {
        // A stored name takes precedence over the numeric code; only a null or empty name falls
        // back to type4Login.
        if (StringUtils.isEmpty(type)) {
            return getByDbType(type4Login);
        }
        return getByDbName(type);
    }

    public boolean mustInputInstance() {
        return ArrayUtils.contains(NEED_INSTANCE_TYPES, this);
    }

    public boolean isSupportedCluster() {
        return ArrayUtils.contains(SUPPORTED_CLUSTER, this);
    }

    public boolean isSupportedCreate() {
        return ArrayUtils.contains(SUPPORTED_CREATE_TYPES, this);
    }

    public boolean isSupportedCheckProcedures() {
        return ArrayUtils.contains(SUPPORTED_CHECK_PROCEDURES, this);
    }

    /**
     * 获取数据库驱动
     */
    public String getDriver() {
        // Every constant has a case, so the default branch is reached only by a constant added
        // without one. Several kinds share a driver: POSTGRES, GS, KINGBASE and VASTBASE all load
        // org.postgresql.Driver, while OPENGAUSS has its own.
        switch (this) {
            case ORACLE:
                return "oracle.jdbc.driver.OracleDriver";
            case POSTGRES:
            case POSTGRES_SHARED:
            case GS:
            case KINGBASE:
            case VASTBASE:
                return "org.postgresql.Driver";
            case GBASE:
                return "org.gbase.Driver";
            case GS_100:
                return "com.huawei.gauss.jdbc.ZenithDriver";
            case SQL_SERVER:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case XDB:
                return "xdb.jdbc.driver.Driver";
            case DM:
                return "dm.jdbc.driver.DmDriver";
            case OPENGAUSS:
                return "com.huawei.gauss200.jdbc.Driver";
            case DERBY:
                return "org.apache.derby.jdbc.ClientDriver";
            case TDSQL:
                return "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
            case MYSQL:
            case TIDB:
                return "com.mysql.cj.jdbc.Driver";
            case YASHANDB:
                return "com.yashandb.jdbc.Driver";
            default:
                throw new RuntimeException("Unknown db type: " + this.getDbName());
        }
    }

    /**
     * 数据库连接字符串,默认使用集群连接
     */
    public String getURL(List<MCDBAddress> addresses, String instance, String dbSchema) {
        // Produces the host list as "h1:p1,h2:p2" with duplicates removed; for one address this is
        // just "h:p".
        String urls = MCDBAddress.getUrls(addresses);
        if (StringUtils.isEmpty(instance)) {
            instance = dbInstance;
        }
        switch (this) {
            case ORACLE:
                // When the jdbc_oracle_description system property is set, it overrides both the
                // addresses and dbSchema.
                String desc = System.getProperty("jdbc_oracle_description");
                if (StringUtils.isNotEmpty(desc)) {
                    return "jdbc:oracle:thin:@" + desc;
                }
                // With several addresses, Oracle gets a failover descriptor with one ADDRESS block
                // per entry in list order, duplicates kept, and dbSchema as the service name. The
                // instance is never used for Oracle.
                if (addresses.size() > 1) {
                    StringBuilder rs = new StringBuilder("jdbc:oracle:thin:@(DESCRIPTION=(ENABLE=BROKEN)(LOAD_BALANCE=off)(FAILOVER=on)");
                    for (MCDBAddress address : addresses) {
                        rs.append(String.format("(ADDRESS=(PROTOCOL=TCP)(HOST=%s)(PORT=%s))", address.getHost(), address.getPort()));
                    }
                    rs.append(String.format("(CONNECT_DATA=(SERVICE_NAME=%s)", dbSchema));
                    rs.append("(FAILOVER_MODE=(TYPE=select)(METHOD=basic))");
                    rs.append("(server=dedicated)");
                    rs.append(")");
                    rs.append(")");
                    return rs.toString();
                }
                // An empty address list makes get(0) throw IndexOutOfBoundsException.
                MCDBAddress address = addresses.get(0);
                return "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + address.getHost() + ")(PORT=" + address.getPort() + "))(CONNECT_DATA=(SERVICE_NAME=" + dbSchema + ")))";
            case POSTGRES:
            case GS:
            case KINGBASE:
            case VASTBASE:
                return "jdbc:postgresql://" + urls + "/" + instance;
            case GBASE:
                return "jdbc:gbase://" + urls + "/" + instance;
            case POSTGRES_SHARED:
                return "jdbc:postgresql://" + urls + "/" + dbSchema + "?currentSchema=" + instance;
            case GS_100:
                // GS_100 ignores the instance and puts only the hosts into the URL.
                return "jdbc:zenith:@" + urls;
            case SQL_SERVER:
                return "jdbc:sqlserver://" + urls + ";DatabaseName=" + instance;
            case XDB:
                return "jdbc:xdb:replication://" + urls + "/" + instance + "?serverTimezone=UTC&useSSL=false&useCursorFetch=true&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
            case DM:
                // Several DM addresses use the dmrw read-write group form. A single address gets a
                // schema parameter only when the instance is non-empty, and the default instance
                // for DM is empty.
                if (addresses.size() > 1) {
                    return "jdbc:dm://dmrw?dmrw=(" + urls + ")" + "&rwSeparate=0&rwPercent=0&login_mode=1";
                }
                if (StringUtils.isEmpty(instance)) {
                    return "jdbc:dm://" + urls;
                }
                return "jdbc:dm://" + urls + "?schema=" + instance + "&compatibleMode=oracle";
            case OPENGAUSS:
                return "jdbc:gaussdb://" + urls + "/" + instance;
            case DERBY:
                return "jdbc:derby://" + urls + "/" + instance;
            case TDSQL:
                // TDSQL switches to loadbalance mode only when more than one address is given.
                if (addresses.size() > 1) {
                    return "jdbc:tdsql-mysql:loadbalance://" + urls + "/" + instance;
                }
                return "jdbc:tdsql-mysql://" + urls + "/" + instance;
            case MYSQL:
            case TIDB:
                return "jdbc:mysql://" + urls + "/" + instance;
            case YASHANDB:
                return "jdbc:yasdb://" + urls + "/" + instance;
            default:
                throw new RuntimeException("Unknown db type: " + this.getDbName());
        }
    }

    private static final String[] MYSQL_BLACK_LIST = {
            "allowLoadLocalInFile"
    };

    /**
     * 检查危险参数
     */
    public void checkInvalidUrl(String url) throws Exception {
        // Only MYSQL is checked, and every other type returns without looking at the url. Any "?"
        // is refused, so no driver parameters can be appended at all.
        if (this == MYSQL) {
            if (url.contains("?")) {
                throw new Exception("连接串存在参数注入风险");
            }
            // The blacklist comparison is case-insensitive, so ALLOWLOADLOCALINFILE is caught as
            // well. It only sees URLs without "?", since those with one were rejected above.
            for (String s : MYSQL_BLACK_LIST) {
                if (url.toLowerCase().contains(s.toLowerCase())) {
                    throw new Exception(String.format("存在不可用的MySQL驱动参数：%s", s));
                }
            }
        }
    }

}
