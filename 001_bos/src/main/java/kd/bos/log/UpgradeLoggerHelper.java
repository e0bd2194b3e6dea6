/*
 * Records upgrade progress messages both to the mc log file and to the t_mc_deploy_log table on
 * the log route, and reads them back for display. Loading the class creates the table and its
 * index if they are missing, before any instance writes. Each instance is bound to one
 * environment, update and process code. The info, warn and error methods log the message and
 * insert a row with type code 0, 1 or 2. getFormatLog reads the rows for an update and process
 * code, orders them by FID and renders each one as a text line, using the nested Level enum to
 * turn the type code into a name.
 */
package kd.bos.log;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.utils.DateUtils;

import org.slf4j.Logger;

public class UpgradeLoggerHelper implements UpgradeLogger {

    private static final Logger logger = LoggerBuilder.gotLogger(UpgradeLoggerHelper.class);

    private static final String LOG_TABLE_NAME = "t_mc_deploy_log";
    /**
     * Parameter order is id, environment, update, process code, type and content; FDATETIME is
     * left to its column default.
     */
    private static final String LOG_FMT = "insert into "
            + LOG_TABLE_NAME
            + "(FID, FENVID, FUPDATEID, FPROCESSCODE, FTYPE, FCONTENT) values (?, ?, ?, ?, ?, ?);";

    // 时间 - 日志类型 - 更新Id - 日志内容
    private static final String FMT_LOG_OUT = "%s - [%s] - [%s] - %s";

    /**
     * Set once the table is known to exist; it is volatile so the check at the top of initLogTable
     * sees writes made under the class lock.
     */
    private static volatile boolean EXIST_TABLE;

    static {
        // Runs once per class load; a failure while creating the table propagates, and the class
        // then fails to initialise with ExceptionInInitializerError.
        initLogTable();
    }



    private final long envId;
    private final long updateId;

    private final ProcessCode processCode;

    /**
     * processCode must be non-null, because every log method calls getProcessCode on it.
     */
    public UpgradeLoggerHelper(long envId, long updateId, ProcessCode processCode) {
        this.envId = envId;
        this.updateId = updateId;
        this.processCode = processCode;
    }

    @Override
    public long getUpdateId() {
        return updateId;
    }

    public static DataSet getLog(long updateId, String processCode) {
        String sql = "SELECT FID, FCONTENT, FDATETIME, FTYPE FROM T_MC_DEPLOY_LOG WHERE FUPDATEID = ? AND FPROCESSCODE = ? ;";

        // Values are bound as parameters; the caller owns the returned DataSet and must close it.
        return DB.queryDataSet("getLog", DBRoute.log, sql, new Object[] {updateId, processCode});
    }

    public static JSONArray getFormatLog(long updateId, String processCode) {
        JSONArray res = new JSONArray();
        // Try-with-resources closes the ordered DataSet even if formatting throws, and rows are
        // read in FID order.
        try(DataSet ds = getLog(updateId, processCode).orderBy(new String[]{"FID"})) {
            while (ds.hasNext()) {
                Row r = ds.next();
                // Example: a row with FTYPE 1 becomes "<time> - [WARN] - [<updateId>] -
                // <content>"; an unknown type code prints as null inside the brackets.
                res.add(String.format(FMT_LOG_OUT,
                        DateUtils.formatDate(r.getDate("fdatetime"), "yyyy-MM-dd HH:mm:ss"),
                        Level.getLevelDesc(r.getString("FTYPE")),
                        updateId,
                        r.getString("fcontent")));
            }
        }

        return res;
    }


    @Override
    public void info(String msg) {
        logger.info("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId, processCode.getProcessCode(), msg);

        // These char codes match the Level enum codes used when rows are read back.
        writeLog('0', msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId, processCode.getProcessCode(), msg);

        writeLog('1', msg);
    }

    @Override
    public void error(String msg) {
        logger.error("envId - {} updateId - {} processCode - {} msg - {}", envId, updateId, processCode.getProcessCode(), msg);

        writeLog('2', msg);
    }

    private void writeLog(Character type, String content) {
        // requiresNew writes the row in its own transaction, so it commits or rolls back
        // independently of any transaction the caller has open.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.log, LOG_FMT, new Object[] {DB.genLongId(LOG_TABLE_NAME), envId, updateId, processCode.getProcessCode(), type, content});
            } catch (Exception e) {
                handle.markRollback();
                logger.error("write mc deploy log error.", e);
            }
        }
    }

    private static synchronized void initLogTable() {
        // Checked under the class lock; once the flag is set, later calls return at once.
        if (EXIST_TABLE) {
            return;
        }

        if (!DB.exitsTable(DBRoute.log, LOG_TABLE_NAME)) {
            // notSupported runs the DDL outside any transaction; on failure the handle is marked
            // for rollback and the error is logged and rethrown.
            try (TXHandle handle = TX.notSupported()) {
                try {
                    createTable();
                    createIndex();

                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("create table {} error", LOG_TABLE_NAME, e);
                    throw e;
                }
            }

        } else {
            EXIST_TABLE = true;
        }
    }

    private static void createTable() {
        String createTableSql = "create table " + LOG_TABLE_NAME + "( "
                + "FID BIGINT NOT NULL primary key, "
                + " FENVID BIGINT NOT NULL,"
                + " FUPDATEID BIGINT NOT NULL,"
                + " FPROCESSCODE VARCHAR (50) DEFAULT ' ',"
                + " FTYPE CHAR(1) NOT NULL, "
                + " FCONTENT NCLOB,"
                + " FARGS1 VARCHAR (255) DEFAULT ' ',"
                + " FARGS2 VARCHAR (255) DEFAULT ' ',"
                + " FDATETIME DATETIME DEFAULT GETDATE() NOT NULL) ;";

        DB.execute(DBRoute.log, createTableSql, null);

        // The flag comes from checking the table again after creation, not from assuming that the
        // statement succeeded.
        EXIST_TABLE = DB.exitsTable(DBRoute.log, LOG_TABLE_NAME);

        logger.info("create table result: {} ", EXIST_TABLE);
    }

    private static void createIndex() {
        // The KSQL_INDEXES guard lets this run again without error, and the index columns cover
        // the FUPDATEID and FPROCESSCODE filter used by getLog.
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_LOG_DEPLOY') "
                + "CREATE INDEX IDX_MC_LOG_DEPLOY ON t_mc_deploy_log ( FUPDATEID ,FPROCESSCODE ,FTYPE);";

        boolean res = DB.execute(DBRoute.log, sql, null);
        logger.info("create index result: {}", res);
    }


    /**
     * Maps the one-character type codes stored in FTYPE to display names; getLevelDesc scans all
     * three values and returns null when no code matches, including for a null argument.
     */
    private enum Level {
        /**
         * info等级
         */
        INFO("0", "INFO"),
        /**
         * warn等级
         */
        WARN("1", "WARN"),
        /**
         * error等级
         */
        ERROR("2", "ERROR");

        private String level;
        private String desc;

        Level(String level, String desc) {
            this.level = level;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public String getLevel() {
            return level;
        }

        public static String getLevelDesc(String level) {
            for (Level value : Level.values()) {
                if (value.level.equals(level)) {
                    return value.desc;
                }
            }

            return null;
        }

    }
}
