/*
 * Runs SQL against a configured database server over JDBC, and by launching command-line client
 * tools, to check whether databases and tables exist, create databases and load script files. The
 * constructors turn the configured type into an MCDBType and decode the password. Every JDBC path
 * goes through getConnection, which builds driver properties and caches one connection per
 * property set in a static map shared by all instances. Failures from the existence checks are
 * collected per instance in errorMessages and read back through getErrorMessage. Before a database
 * is created or a script file is run, setWriteable marks the first address that accepts a test
 * table, and the command builders then target that address.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.MCFile;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 数据库语句执行工具类
 */
public class SqlHelper {

    /**
     * 数据库类型：Integer 类型编码或 String 类型名称
     */
    private Object type;
    /**
     * Login user; together with the password it becomes a driver property and an argument of the
     * client-tool command lines.
     */
    private String username;
    /**
     * Password held in decoded form, because the constructor passes the stored value through
     * Encrypters.decode before keeping it.
     */
    private String psd;
    /**
     * Resolved from type in the constructor; it selects the driver, URL format, create-database
     * syntax and script tool.
     */
    private MCDBType mcdbType;
    /**
     * Set only when a non-empty schema is passed, so it stays null otherwise and is handed as-is
     * to MCDBType.getURL.
     */
    private String schema;
    /**
     * Server addresses to connect to; getWriteable picks the one flagged by setWriteable for
     * database creation and script runs.
     */
    private List<MCDBAddress> addresses;
    /**
     * Extension that getSqlFiles matches; it is switched to "dump" for PostgreSQL, so only dump
     * files are collected there.
     */
    private String fileSuffix = FILE_SUFFIX_DEFAULT;
    /**
     * Error text keyed by instance name; the empty key holds errors from connections made without
     * an instance, and entries are newline-joined.
     */
    private Map<String, String> errorMessages = new HashMap<>(32);

    /**
     * Passed unchanged as the connectTimeout, socketTimeout and initialTimeout driver properties
     * when a new connection is opened.
     */
    private static final int TIMEOUT_DEFAULT = 3000;
    private static final String FILE_SUFFIX_DEFAULT = "sql";
    private static final String FILE_SUFFIX_DUMP = "dump";
    /**
     * Used by the existence checks, connection setup and script runs to record progress and
     * failures.
     */
    private static final Logger LOGGER = LoggerBuilder.gotLogger(SqlHelper.class);
    /**
     * Maps a database key to a table whose presence means that key's scripts were already applied;
     * getSqlFiles and tbExists consult it.
     */
    private static final Map<String, String> TABLES = new HashMap<>();
    // Integer = propertiesHash from getPropHash
    private static Map<Integer, Connection> POOLS = new HashMap<>();

    static {
        // Probe tables per key; a key missing here gets no table probe in tbExists.
        TABLES.put("sys", "t_org_org");
        TABLES.put("log", "t_log_appsetting");
        TABLES.put("wfs", "t_wf_task");
        TABLES.put("sys.meta", "t_bas_version");
    }

    private SqlHelper() {
    }

    /**
     * Reads the type, addresses, user, encoded password and instance name from a configuration
     * record and delegates to the main constructor.
     */
    public SqlHelper(DynamicObject conn) {
        this(conn.get("dbtype"), MCDBAddress.getAddresses(conn), conn.getString("username"), conn.getString("password"), conn.getString("instancename"));
    }

    /**
     * The type may be an Integer code or a String name; any other non-Integer value makes the
     * String cast fail.
     */
    public SqlHelper(Object type, List<MCDBAddress> addresses, String username, String psd, String schema) {
        this.type = type;
        this.addresses = addresses;
        this.username = username;
        this.psd = Encrypters.decode(psd);
        if (type instanceof Integer) {
            this.mcdbType = MCDBType.getByDbType((int) type);
        } else {
            this.mcdbType = MCDBType.getByDbName((String) type);
        }
        if (StringUtils.isNotEmpty(schema)) {
            this.schema = schema;
        }
        // PostgreSQL scripts are loaded with pg_restore, so the suffix used to find script files
        // becomes "dump".
        if (MCDBType.POSTGRES == mcdbType) {
            this.fileSuffix = FILE_SUFFIX_DUMP;
        }

    }

    public Object getType() {
        return type;
    }

    public MCDBType getMcdbType() {
        return mcdbType;
    }

    /**
     * 获取错误信息
     *
     * @param instance 数据库实例
     * @return 异常信息
     */
    public String getErrorMessage(String instance) {
        // Lookup order: the given instance first, then the empty-key bucket, then a fixed notice
        // that points to the service log.
        String msg = this.errorMessages.get(instance);
        if (StringUtils.isEmpty(msg)) {
            msg = this.errorMessages.get(StringUtils.getEmpty());
        }
        if (StringUtils.isEmpty(msg)) {
            msg = "暂无异常报告输出，请查看服务日志。";
        }
        return msg;
    }

    /**
     * 添加错误信息
     *
     * @param instance 数据库实例
     * @param msg      异常信息
     */
    private void addErrorMessage(String instance, String msg) {
        // Appends the message to whatever is already stored for the instance. When nothing is
        // stored yet, splitting the empty string gives one empty element, so the first message
        // "Connect timeout." is stored as a leading newline followed by that text.
        String ori = this.errorMessages.get(instance);
        if (StringUtils.isEmpty(ori)) {
            ori = StringUtils.getEmpty();
        }
        String[] errs = ori.split("\n");
        List<String> list = Arrays.stream(errs).collect(Collectors.toList());
        list.add(msg);
        this.errorMessages.put(instance, String.join("\n", list));
    }

    public String getWriteableJdbcUrls(String instance) {
        // Builds the URL only for the address marked writeable, so setWriteable must have run for
        // the flag to be set.
        MCDBAddress address = MCDBAddress.getWriteable(this.addresses);
        return this.mcdbType.getURL(Collections.singletonList(address), instance, this.schema);
    }

    /**
     * 判断指定数据库是否存在
     *
     * @param instance 数据库实例
     * @return 存在：true；否则false
     */
    public boolean dbExists(String instance) {
        // Only the first address is probed for a reachable host and port; if it is unreachable, no
        // connection is attempted.
        boolean ping = Tools.checkIpPort(this.addresses.get(0).toString());
        if (!ping) {
            addErrorMessage(instance, "Connect timeout.");
            return false;
        }
        // Success is measured only by whether a connection opens; the try block closes that
        // connection on exit.
        try (Connection connection = getConnection(instance)) {
            return true;
        } catch (Exception e) {
            // Replaces, rather than appends to, any earlier message for this instance.
            this.errorMessages.put(instance, e.getMessage());
            LOGGER.info("测试连接抛出异常：{}", e.getMessage());
            return false;
        }
    }

    /**
     * 判断表是否存在
     *
     * @param instance 数据库实例名称
     * @param dbKey    数据库key， 如tnt
     * @return 存在：true，否则false
     */
    public boolean tbExists(String instance, String dbKey) {
        // Keys found in TABLES are probed by table; for other keys, MySQL gets a content check,
        // and every other type is assumed to already exist.
        String table = TABLES.get(dbKey);
        if (StringUtils.isEmpty(table)) {
            if (mcdbType == MCDBType.MYSQL) {
                return mysqlTbExists(instance);
            }
            return true;
        }
        return tbExists0(instance, table);
    }

    public boolean tbExists0(String instance, String table) {
        // The always-false condition returns no rows, so the statement succeeds only if the table
        // exists and has an fid column.
        String sql = String.format("select fid from %s where 1 <> 1", table);
        try (Connection connection = getConnection(instance);
             PreparedStatement ps = connection.prepareStatement(sql)) {
            boolean update = ps.execute();
            LOGGER.info("Table {} exist, update result: {}", table, update);
            return true;
        } catch (Exception e) {
            addErrorMessage(instance, e.getMessage());
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            // A message that mentions the table or "exist" is treated as an ordinary missing-table
            // report and is not logged as an error.
            if (!msg.contains(table) && !msg.contains("exist")) {
                LOGGER.error(msg);
            }
            return false;
        }
    }

    /**
     * mysql 特殊处理：库中存在表，或该库下已创建存储过程，即视为已存在
     */
    private boolean mysqlTbExists(String instance) {
        // The database counts as populated if it has at least one table; only when it has none are
        // stored routines in that schema checked.
        String sql = "show tables";
        try (Connection connection = getConnection(instance);
             PreparedStatement pstmt = connection.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()
        ) {
            if (rs.next()) {
                return true;
            }
            sql = "select routine_name from information_schema.routines where routine_schema= ?";
            try (PreparedStatement pstmt2 = connection.prepareStatement(sql)) {
                pstmt2.setString(1, instance);
                try (ResultSet rs2 = pstmt2.executeQuery()) {
                    return rs2.next();
                }
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // Reached after an exception, so a failed query also reports that no tables exist.
        return false;
    }

    /**
     * Tries each address in order and flags only the first one that passes the test; flags already
     * set on other addresses are left as they are.
     */
    public void setWriteable() {
        if (this.addresses.isEmpty()) {
            return;
        }
        for (MCDBAddress address : this.addresses) {
            if (isWriteable(address)) {
                address.setWriteable(true);
                break;
            }
        }
    }

    private boolean isWriteable(MCDBAddress address) {
        try {
            // Runs with an empty instance, so the test table is created in whatever database the
            // connection defaults to; any failure marks the address as not writeable.
            exeSql(Collections.singletonList(address), StringUtils.getEmpty(), st -> {
                st.execute("CREATE TABLE T_MC_TEST (FID BIGINT NOT NULL);");
                st.execute("DROP TABLE T_MC_TEST;");
            });
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * 查询
     *
     * @param instance 数据库实例名称, 如 BOSDB
     * @param sql      查询sql
     * @return {查询结果}
     * @throws Exception 警告、异常
     */
    public List<Map<String, Object>> query(String instance, String sql) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        // Copies each row into a map keyed by column name, using 1-based column indexes; if two
        // columns share a name, the later value wins.
        DbExecHelper.DbExecSqlHandler handler = st -> {
            ResultSet rs = st.executeQuery(sql);
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rs.next()) {
                Map<String, Object> data = new HashMap<>(columnCount);
                for (int i = 1; i < columnCount + 1; i++) {
                    String columnName = metaData.getColumnName(i);
                    data.put(columnName, rs.getObject(columnName));
                }
                list.add(data);
            }
        };
        exeSql(instance, handler);
        return list;
    }

    /**
     * 执行sql
     *
     * @param sql 执行sql
     * @throws Exception 警告、异常
     */
    public void exeSql(String sql) throws Exception {
        // Runs against the empty instance, meaning a connection without a database property.
        DbExecHelper.DbExecSqlHandler handler = st -> st.executeUpdate(sql);
        exeSql(StringUtils.getEmpty(), handler);
    }

    /**
     * 执行sql
     *
     * @param instance 数据库实例名称, 如 BOSDB
     * @param sql      执行sql
     * @throws Exception 警告、异常
     */
    public void exeSql(String instance, String sql) throws Exception {
        try {
            DbExecHelper.DbExecSqlHandler handler = st -> st.executeUpdate(sql);
            exeSql(instance, handler);
        } catch (Exception ex) {
            // Logs the failing statement before rethrowing, so the caller still sees the original
            // exception.
            LOGGER.info(String.format("Source sql: %s", sql));
            throw ex;
        }
    }

    void exeSql(String instance, DbExecHelper.DbExecSqlHandler handler) throws Exception {
        exeSql(this.addresses, instance, handler);
    }

    /**
     * Opens or reuses a connection for the given addresses and instance, hands the statement to
     * the handler, then closes both. A closed cached connection is replaced on the next call.
     */
    private void exeSql(List<MCDBAddress> addresses, String instance, DbExecHelper.DbExecSqlHandler handler) throws Exception {
        try (Connection connection = getConnection(addresses, instance);
             Statement st = connection.createStatement()
        ) {
            handler.handle(st);
        }
    }

    /**
     * 创建实例
     *
     * @param instance 实例名称，如 BOSDB
     * @throws Exception 警告、异常
     */
    void exeSql4CreateDb(String instance) throws Exception {
        // Marks a writeable address first, because getWriteable below relies on that flag.
        setWriteable();
        List<MCDBAddress> addresses = Collections.singletonList(MCDBAddress.getWriteable(this.addresses));
        // PostgreSQL takes the name unquoted; every other type wraps it in backticks, for example
        // create database `BOSDB`.
        String sql = MCDBType.POSTGRES == mcdbType ? String.format("create database %s", instance) : String.format("create database `%s`", instance);
        DbExecHelper.DbExecSqlHandler handler = (st) -> st.executeUpdate(sql);
        // 建库时连接不指定实例
        exeSql(addresses, StringUtils.getEmpty(), handler);
        LOGGER.info("Executed database creation.");
    }

    /**
     * 执行sql脚本
     *
     * @param path     执行脚本的完整路径文件名，如 /home/app/init/ierp/BOSDB_.sql
     * @param instance 实例名称，如 BOSDB
     * @throws Exception 警告、异常
     */
    void exeSqlFile(String instance, String path) throws Exception {
        // Rejects suspicious host, user, password or instance values before any of them is placed
        // on a command line.
        checkCurrentCommands(instance);
        setWriteable();

        final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        final String[] commands = isWindows ? exeSqlFile4Windows(instance, path) : exeSqlFile4Linux(instance, path);

        ProcessHelper processHelper = new ProcessHelper(commands);
        // The password is also exported as PGPASSWORD, which the PostgreSQL tools read because
        // their commands carry no password argument.
        processHelper.setEnv("PGPASSWORD", psd);
        // The password is masked in the logged command line.
        String commandLog = String.join(" ", commands).replace(psd, "******");
        processHelper.setCommandLog(commandLog);
        if (processHelper.execute()) {
            // execute success
            return;
        }
        String message = processHelper.getMessage();
        // For any type but PostgreSQL, every failure is thrown with the process output.
        if (MCDBType.POSTGRES != mcdbType) {
            throw new Exception(message);
        }
        // 某些错误是可被允许的
        if (StringUtils.isEmpty(message)) {
            return;
        }

        // For PostgreSQL, only output lines that contain "error" and not "already exists" count.
        // For example, output of "error: relation x already exists" and "warning: y" leaves
        // nothing and the run is treated as a success.
        String[] logs = message.split("\n");
        List<String> errs = new ArrayList<>(logs.length);
        for (String log : logs) {
            log = log.toLowerCase();
            if (!log.contains("error") || log.contains("already exists")) {
                continue;
            }
            errs.add(log);
        }
        if (errs.isEmpty()) {
            return;
        }
        throw new Exception(String.join("\n", errs));
    }

    private String[] exeSqlFile4Windows(String instance, String path) throws Exception {
        MCDBAddress address = MCDBAddress.getWriteable(addresses);
        String host = address.getHost();
        int port = address.getPort();
        // Parentheses in the tool path are escaped with ^ so that cmd does not treat them as
        // grouping.
        final String toolPath = SqlHelper.getToolDir().replace("(", "^(").replace(")", "^)");
        String[] commands;
        switch (mcdbType) {
            case MYSQL:
                // Only MySQL is supported here; the script is fed through cmd input redirection,
                // with the password passed as -p.
                commands = new String[]{"cmd", "/c", toolPath + "mysql", "-h" + host, "-u" + username, "-p" + psd, "-P" + port, "--default-character-set=utf8", instance, "<", path};
                break;
            case POSTGRES:
                throw new Exception("暂不支持在Windows环境下进行Postgresql建库操作");
            case ORACLE:
                throw new Exception("暂不支持在Windows环境下进行Oracle建库操作");
            case GS_100:
                throw new Exception("暂不支持在Windows环境下进行Gauss100建库操作");
            case SQL_SERVER:
                throw new Exception("暂不支持在Windows环境下进行SqlServer建库操作");
            case DM:
                throw new Exception("暂不支持在Windows环境下进行DaMeng建库操作");
            case OPENGAUSS:
                throw new Exception("暂不支持在Windows环境下进行OpenGauss建库操作");
            default:
                throw new Exception("不支持的数据库类型");
        }

        return commands;
    }

    /**
     * Targets the writeable address. MySQL runs inside a bash script that sets variables and
     * sources the file through a heredoc; PostgreSQL uses pg_restore, or psql when the path ends
     * with "sql".
     */
    private String[] exeSqlFile4Linux(String instance, String path) throws Exception {
        MCDBAddress address = MCDBAddress.getWriteable(addresses);
        String host = address.getHost();
        int port = address.getPort();
        final String toolsPath = CommonUtils.getDirPath(SqlHelper.getToolDir());
        String[] shells;
        switch (mcdbType) {
            case MYSQL:
                shells = new String[]{"/bin/bash", "-c", "DB_HOST=\"" + host + "\"\nDB_NAME=\"" + instance + "\"\nDB_USER=\"" + username + "\"\nDB_PASS=\"" + psd + "\"\nDB_PORT=\"" + port + "\"\n" + toolsPath + "mysql -u$DB_USER -P$DB_PORT -p$DB_PASS -h $DB_HOST --default-character-set=utf8 $DB_NAME <<EOF \nsource " + path + ";\nEOF\nexit; \n"};
                break;
            case POSTGRES:
                // The restore runs verbose, without applying ownership, and cleans objects first
                // with --if-exists, so that existing objects are dropped before they are
                // recreated.
                shells = new String[]{toolsPath + "pg_restore", "--no-owner", "-c", "--if-exists", "--no-data-for-failed-tables", "--role", username, "-h", host, "-p", String.valueOf(port), "-U", username, "-d", instance, "-v", path};
                boolean isSql = path.endsWith("sql");
                if (isSql) {
                    shells = new String[]{toolsPath + "psql", "-h", host, "-p", String.valueOf(port), "-U", username, "-d", instance, "-f", path};
                }
                break;
            case ORACLE:
                throw new Exception("暂不支持在Linux环境下Oracle建库操作");
            case GS_100:
                throw new Exception("暂不支持在Linux环境下Gauss100建库操作");
            case SQL_SERVER:
                throw new Exception("暂不支持在Linux环境下SqlServer建库操作");
            case DM:
                throw new Exception("暂不支持在Linux环境下DaMeng建库操作");
            case OPENGAUSS:
                throw new Exception("暂不支持在Linux环境下进行OpenGauss建库操作");
            default:
                throw new Exception("不支持的数据库类型");
        }
        return shells;
    }

    public static String getSqlDir() {
        // Appends a separator when the working directory lacks one, then returns its parent plus
        // db/ierp, or an empty string if it is not a directory.
        String tmp = System.getProperty("user.dir");
        if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
            tmp += File.separator;
        }
        File root = new MCFile(tmp).getFile();
        if (root.isDirectory()) {
            return root.getParent() + File.separator + "db" + File.separator + "ierp";
        }
        return StringUtils.getEmpty();
    }

    /**
     * Same layout as getSqlDir, but pointing at db/mc/proc under the parent of the working
     * directory.
     */
    private static String getProcedureDir() {
        String base = System.getProperty("user.dir");
        File root = new MCFile(CommonUtils.getDirPath(base)).getFile();
        if (root.isDirectory()) {
            return root.getParent() + File.separator + "db" + File.separator + "mc" + File.separator + "proc";
        }
        return StringUtils.getEmpty();
    }

    /**
     * Scans the script directory recursively and groups absolute file paths by the database key
     * taken from each file name; it fails if the directory is missing.
     */
    private Map<String, List<String>> getSqlFiles() throws Exception {
        String sqlDir = getSqlDir();
        File root = new MCFile(sqlDir).getFile();
        if (!root.exists() || !root.isDirectory()) {
            throw new Exception(String.format("脚本文件目录不存在：%s", sqlDir));
        }

        Map<String, List<String>> res = new HashMap<>();
        getSqlFiles(root, res);
        return res;
    }

    /**
     * For each id of the database, skips keys whose probe table already exists, normalises the key
     * with getDbKeyNumber, and collects that key's files in order.
     */
    List<String> getSqlFiles(DataBase db) throws Exception {
        List<String> rs = new ArrayList<>();
        Map<String, List<String>> sqlFiles = getSqlFiles();

        String instance = db.getDbinstance();
        for (String dbKey : db.getIds()) {
            // tbExists is only reached for keys in TABLES, so here it always goes through the
            // table probe.
            if (Objects.nonNull(TABLES.get(dbKey)) && tbExists(instance, dbKey)) {
                // dbKey has exist as a table, ignore this dir
                // eg: [tnt, sys, dim]; return if sys table t_org_org has existed in target database
                continue;
            }
            dbKey = CommonUtils.getDbKeyNumber(dbKey);
            List<String> files = sqlFiles.get(dbKey);
            if (Objects.isNull(files)) {
                continue;
            }
            rs.addAll(files);
        }
        return rs;
    }


    private void getSqlFiles(File dir, Map<String, List<String>> res) {
        File[] files = dir.listFiles();
        if (Objects.isNull(files) || files.length == 0) {
            // 该文件夹下没有文件
            return;
        }
        // The key is the word characters after the last underscore before the suffix. For example,
        // with suffix "sql", BOSDB_sys.sql yields the key sys; with suffix "dump", that same file
        // does not match.
        Pattern pattern = Pattern.compile(".*_(\\w+)\\." + fileSuffix);
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are walked depth-first, and their files share the same result
                // map.
                getSqlFiles(file, res);
                continue;
            }
            String fileName = file.getName();
            Matcher matcher = pattern.matcher(fileName);
            while (matcher.find()) {
                String dbKey = matcher.group(1);
                if (Objects.isNull(res.get(dbKey))) {
                    res.put(dbKey, new ArrayList<>());
                }
                res.get(dbKey).add(file.getAbsolutePath());
            }
        }
    }

    /**
     * 获取存储过程生成sql文件
     *
     * @return 文件
     */
    String getProcedureFile() {
        // Always uses the "sql" extension, even when fileSuffix is "dump".
        String filename = this.mcdbType.getDbName() + "." + FILE_SUFFIX_DEFAULT;
        return getProcedureDir() + File.separator + filename;
    }

    public static String getToolDir() {
        // Tool binaries are expected in a tools folder under the local directory, with a trailing
        // separator so that names can be appended directly.
        String root = Tools.getLocalDirectory();

        if (!root.endsWith("/") && !root.endsWith("\\")) {
            root += File.separator;
        }
        return root + "tools" + File.separator;
    }

    /**
     * Every value here, in the form before timeouts are added, feeds getPropHash, so a different
     * instance or address list produces a separate cached connection.
     */
    private Properties getProperties(List<MCDBAddress> addresses, String instance) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", this.mcdbType.getDriver());
        prop.setProperty("url", this.mcdbType.getURL(addresses, instance, this.schema));
        prop.setProperty("user", this.username);
        prop.setProperty("password", this.psd);
        // Oracle and empty-instance connections carry no database property.
        if (StringUtils.isNotEmpty(instance) && MCDBType.ORACLE != this.mcdbType) {
            prop.setProperty("database", instance);
        }
        return prop;
    }

    public Connection getConnection(String instance) throws Exception {
        return this.getConnection(this.addresses, instance);
    }

    private Connection getConnection(List<MCDBAddress> addresses, String instance) throws Exception {
        Properties prop = getProperties(addresses, instance);
        // The cache key is computed before the timeout properties are added, so those properties
        // do not affect reuse.
        int hash = getPropHash(prop);
        Connection conn = POOLS.get(hash);
        if (Objects.nonNull(conn) && !conn.isClosed()) {
            return conn;
        }
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
        String url = prop.getProperty("url");
        LOGGER.info("Using JDBC: {}", url);
        // Lets the type reject a URL before the driver connects.
        mcdbType.checkInvalidUrl(url);
        conn = driver.connect(url, prop);
        POOLS.put(hash, conn);
        return conn;
    }

    private static int getPropHash(Properties prop) {
        // The key is the hash of all property values joined with "_", in the order the property
        // set returns them.
        Set<String> propertyNames = prop.stringPropertyNames();
        List<String> values = new ArrayList<>(propertyNames.size());
        for (String name : propertyNames) {
            values.add(prop.getProperty(name));
        }
        String info = String.join("_", values);
        return info.hashCode();
    }

    /**
     * Works on the base route. It drops any existing table with the _bak suffix, verifies the
     * drop, and copies every column with select into, failing if the copy table does not appear.
     */
    private static void backup(String table) throws Exception {
        String bakTable = String.format("%s_bak", table);
        LOGGER.info(String.format("开始备份表[%s]，目标[%s]", table, bakTable));
        if (DB.exitsTable(DBRoute.base, bakTable)) {
            DB.execute(DBRoute.base, String.format("drop table %s", bakTable));
            if (DB.exitsTable(DBRoute.base, bakTable)) {
                throw new Exception(String.format("原备份表[%s]删除失败", bakTable));
            }
        }
        List<String> columnNames = DB.getColumnNames(DBRoute.base, table);
        String sql4Columns = String.join(",", columnNames);
        String sql = String.format("select %s into %s from %s", sql4Columns, bakTable, table);
        DB.execute(DBRoute.base, sql);
        if (!DB.exitsTable(DBRoute.base, bakTable)) {
            throw new Exception(String.format("备份表[%s]失败", table));
        }
    }

    /**
     * A backup must succeed before the table is emptied, and afterwards any remaining row causes
     * an exception.
     */
    public static void truncate(String table) throws Exception {
        backup(table);
        DB.execute(DBRoute.base, String.format("truncate table %s", table));
        if (existsData(table)) {
            throw new Exception(String.format("清空表[%s]失败", table));
        }
    }

    private static boolean existsData(String table) {
        // True when the select returns at least one row.
        return DB.query(DBRoute.base, String.format("select fid from %s", table), ResultSet::next);
    }

    private void checkCurrentCommands(String instance) throws Exception {
        // Every address host, the user, the password and the instance are checked; the first match
        // aborts with an exception.
        for (MCDBAddress address : this.addresses) {
            checkInvalidCommand(address.getHost());
        }
        checkInvalidCommand(this.username);
        checkInvalidCommand(this.psd);
        checkInvalidCommand(instance);
    }

    private static void checkInvalidCommand(String value) throws Exception {
        // Matches two consecutive dots, any of the characters | & ` ;, or the word touch anywhere
        // in the value.
        String commandRegex = "[.]{2}|[|&`;]+|touch";
        Pattern pattern = Pattern.compile(commandRegex);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            throw new Exception("该操作存在命令注入风险，请检查参数");
        }
    }
}
