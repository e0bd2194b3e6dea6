/*
 * Runs the SQL behind self-upgrade: version lookups by product number for the fixed self data
 * center, key lookups in the self-configuration table, machine lookups by id, and a one-time
 * repair that creates a fixed set of tables, primary keys and indexes. The repair is tracked
 * through T_BAS_DEPLOYINFODETAIL. hasExecutedRepairScript looks for a row named after
 * REPAIR_SQL_NAME, and executeRepairScript runs every statement from getRepairScript, writing that
 * row through writeRepairRecord only when none failed. All queries go through DB on DBRoute.base,
 * and one instance is shared through the Holder class.
 */
package kd.bos.mc.upgrade.self;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class SelfUpgradeDao {

    private static final Logger logger = LoggerBuilder.getLogger(SelfUpgradeDao.class);

    /**
     * This file name serves only as a marker in T_BAS_DEPLOYINFODETAIL, and its presence there
     * tells hasExecutedRepairScript that the repair already ran. Changing it makes the repair run
     * again on databases that already hold the old marker.
     */
    private static final String REPAIR_SQL_NAME = "kd_mc_repair_bos_miss_tables.sql";

    /**
     * The JVM initializes Holder once, on the first getInstance call, so the single instance is
     * created lazily.
     */
    private static class Holder {
        static SelfUpgradeDao instance = new SelfUpgradeDao();
    }


    private SelfUpgradeDao() {}

    public static SelfUpgradeDao getInstance(){
        return Holder.instance;
    }

    /**
     * Looks up the stored version of product prodNum for Constants.MC_SELF_DATACENTER_ID and reads
     * only the first row. When there is no row it returns an empty string rather than null, which
     * SelfParamsHelper.getVersion treats as missing and answers with the "cosmic_bos" version.
     */
    public String getVersion(String prodNum){
        String sql ="SELECT FVERSION FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = ? ;";
        return DB.query(DBRoute.base, sql, new Object[] {Constants.MC_SELF_DATACENTER_ID, prodNum}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("FVERSION");
            }
            return StringUtils.getEmpty();
        });
    }

    /**
     * Returns true once any row with FFILENAME equal to REPAIR_SQL_NAME exists, since
     * ResultSet::next reports whether the query produced a first row. The Boolean from DB.query is
     * unboxed on return.
     */
    public boolean hasExecutedRepairScript() {
        String sql = "SELECT FFILENAME FROM T_BAS_DEPLOYINFODETAIL TBD WHERE FFILENAME = ? ;" ;
        Boolean result = DB.query(DBRoute.base, sql, new Object[]{REPAIR_SQL_NAME}, ResultSet :: next);
        return result;
    }

    /**
     * Writes the marker row that hasExecutedRepairScript checks: a new id from DB.genLongId, a
     * fixed entry id of 1, the current time and REPAIR_SQL_NAME.
     */
    public void writeRepairRecord() {
        String sql = "INSERT INTO T_BAS_DEPLOYINFODETAIL(FDETAILID, FENTRYID, FEXECTIME, FFILENAME) VALUES (?,?,?,?) ;";
        DB.execute(DBRoute.base, sql, new Object[] {DB.genLongId("T_BAS_DEPLOYINFODETAIL"), 1L, new Date(), REPAIR_SQL_NAME});
    }

    /**
     * Runs the statements of getRepairScript in array order, one DB.execute each, and keeps going
     * after a failure so that later tables are still attempted. Returns true only when every
     * statement succeeded.
     */
    public boolean executeRepairScript() {
        boolean allSuccess = true;
        for (String ksql : getRepairScript()){
            try {
                boolean tableSuccess = DB.execute(DBRoute.base, ksql);
                // A false return from DB.execute is turned into an exception, so it takes the same
                // log-and-continue path as a thrown error.
                if (!tableSuccess){
                    throw new RuntimeException("execute ksql not success.");
                }
            } catch (Exception e ){
                // One failure is enough to withhold the marker. For example, if only the last
                // statement fails, all earlier ones stay applied, but false is returned.
                allSuccess = false;
                // 本方案修复数据库丢表用，进记录日志直接忽略
                logger.error("repair missing table error, ksql is {}", ksql, e);
            }
        }
        // Because the marker is written only here, a partly failed repair is run again in full on
        // the next call through SelfUpgradeService.
        if (allSuccess) {
            writeRepairRecord();
        }
        return allSuccess;
    }

    /**
     * Builds a Machine from the T_MC_MACHINE row with the given id, or returns null when no row
     * matches. FPORT is read as text and parsed with Integer.parseInt, so a non-numeric port
     * raises NumberFormatException inside the handler. The first constructor argument is the IP
     * text joined directly to the port digits, e.g. ip "host" and port 22 give "host22".
     */
    public Machine getMachineById(long id) {
        String sql = "SELECT FID, FLOGINUSER, FLOGINPASSWORD, FIP, FPORT, FUSEKEYFILE, FKEYFILE FROM T_MC_MACHINE WHERE FID = ? ";
        return DB.query(DBRoute.base, sql, new Object[]{id}, resultSet -> {
            if (resultSet.next()) {
                resultSet.getLong("FID");
                String user = resultSet.getString("FLOGINUSER");
                String psd = resultSet.getString("FLOGINPASSWORD");
                String ip = resultSet.getString("FIP");
                int port = Integer.parseInt(resultSet.getString("FPORT"));
                boolean isUseKeyFile = resultSet.getBoolean("FUSEKEYFILE");
                String keyFile = resultSet.getString("FKEYFILE");
                return new Machine(ip + port, ip, port, user, psd, isUseKeyFile, keyFile);
            }
            return null;
        });
    }

    /**
     * Returns FVALUE for the given key from the self-configuration table joined to its localized
     * table, matching only rows whose FLOCALEID is 'zh_CN'. It reads only the first row when
     * several match and returns null when none do.
     */
    public String querySelfConfig(String key){
        String sql = " SELECT FVALUE FROM T_MC_SELFCONF CONF LEFT JOIN T_MC_SELFCONF_L L ON CONF.FID = L.FID  WHERE FLOCALEID = 'zh_CN' AND FKEY = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{key}, resultSet -> {
            if (resultSet.next()){
                return resultSet.getString("FVALUE");
            }
            return null;
        });
    }

    /**
     * Builds a new array on each call. Order matters: each CREATE TABLE comes before the EXEC
     * P_ALTERPK and CREATE INDEX statements on that table, e.g. T_LOG_ARCHIVE_L and T_LOG_ARCHIVE
     * are both created before their keys and indexes. The CREATE TABLE and CREATE INDEX statements
     * first check KSQL_USERTABLES or KSQL_INDEXES, so they do nothing when the object already
     * exists.
     */
    public String[] getRepairScript(){
        return new String[] {
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_ACCTOPENBILL_CUR') \n" +
                        " CREATE TABLE T_AM_ACCTOPENBILL_CUR (\n" +
                        "FPKID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FBASEDATAID BIGINT DEFAULT 0 NOT NULL\n" +
                        ");"
                ," EXEC P_ALTERPK 'PK_T_AM_ACCTOPENBILL_CUR', 'T_AM_ACCTOPENBILL_CUR', 'FPKID', '0';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_ACCTOPENBILL_CUR') CREATE  CLUSTERED INDEX IDX_ACCTOPENBILL_CUR ON T_AM_ACCTOPENBILL_CUR ( FID ,FBASEDATAID );"
                ,"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_DORMANTSET') \n CREATE TABLE T_AM_DORMANTSET (\n" +
                "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FTRADECOUNT BIGINT DEFAULT 0 NOT NULL,\n" +
                "FDATARANGE NVARCHAR(80) DEFAULT ' ' NOT NULL\n" +
                ");"
                ," EXEC P_ALTERPK 'PK_T_AM_DORMANTSET', 'T_AM_DORMANTSET', 'FID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_DORMANTSET_C') CREATE INDEX IDX_DORMANTSET_C ON T_AM_DORMANTSET ( FTRADECOUNT );"
                ,"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PRESET_PKG_RECORD') \n CREATE TABLE T_QING_PRESET_PKG_RECORD (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FNAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FFILENAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FVERSION VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FCREATETIME DATETIME\n" +
                ");"
                ," EXEC P_ALTERPK 'PK_T_QING_PRESET_PKG_RECORD', 'T_QING_PRESET_PKG_RECORD', 'FID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PPRN') CREATE INDEX IDX_T_QING_PPRN ON T_QING_PRESET_PKG_RECORD ( FFILENAME );"
                ,"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_INFO') \n CREATE TABLE T_QING_PUSH_CONFIG_INFO (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FTAGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FSOURCETYPE VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FNAMERULE VARCHAR(255),\n" +
                "FSCHEDULE BLOB,\n" +
                "FWEBHOOK VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                "FNAME VARCHAR(150) DEFAULT ' ' NOT NULL,\n" +
                "FDESCTEXT VARCHAR(300),\n" +
                "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FOPENSCHEDULE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                "FTHUMBNAILPATH VARCHAR(255),\n" +
                "FSCHEMATYPE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                "FLAYOUTTYPE VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                "FCREATETIME DATETIME,\n" +
                "FUPDATETIME DATETIME,\n" +
                "FPUSHTARGET VARCHAR(20) DEFAULT ' ' NOT NULL\n" +
                ");"
                ," EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_INFO', 'T_QING_PUSH_CONFIG_INFO', 'FID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_INFO') CREATE INDEX IDX_T_QING_PUSH_CONFIG_INFO ON T_QING_PUSH_CONFIG_INFO ( FUSERID );"
                ,"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_SCHEMA') \n CREATE TABLE T_QING_PUSH_CONFIG_SCHEMA (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FINDEX INT DEFAULT 0 NOT NULL,\n" +
                "FCONTENT BLOB\n" +
                ");"
                ," EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_SCHEMA', 'T_QING_PUSH_CONFIG_SCHEMA', 'FID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_SCHEMA') CREATE INDEX IDX_T_QING_PUSH_CONFIG_SCHEMA ON T_QING_PUSH_CONFIG_SCHEMA ( FCONFIGID );"
                ,"\nIF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_RECORD') \n CREATE TABLE T_QING_PUSH_RECORD (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FANALYSISID VARCHAR(50),\n" +
                "FNAME VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                "FPUBLISHID VARCHAR(50),\n" +
                "FPUSHTIME DATETIME,\n" +
                "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FERRORMESSAGE VARCHAR(400)\n" +
                ");"
                ," EXEC P_ALTERPK 'PK_T_QING_PUSH_RECORD', 'T_QING_PUSH_RECORD', 'FID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG') CREATE INDEX IDX_T_QING_PUSH_CONFIG ON T_QING_PUSH_RECORD ( FCONFIGID );"
                ,"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_APPSETTING') \n CREATE TABLE T_LOG_APPSETTING (\n" +
                "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FAUTOARCHIVEAMT INT DEFAULT 0 NOT NULL,\n" +
                "FAUTOCLEARTIME INT DEFAULT 0 NOT NULL\n" +
                ");"
                ," EXEC P_ALTERPK 'PK_T_LOG_APPSETTING', 'T_LOG_APPSETTING', 'FID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_APPSETTING_ARCHIVE') CREATE INDEX IX_LOG_APPSETTING_ARCHIVE ON T_LOG_APPSETTING ( FAUTOARCHIVEAMT ,FAUTOCLEARTIME );"
                ,"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE_L') \n CREATE TABLE T_LOG_ARCHIVE_L (\n" +
                "FPKID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FLOCALEID VARCHAR(10) DEFAULT ' ' NOT NULL,\n" +
                "FOPNAME NVARCHAR(255) DEFAULT ' ',\n" +
                "FOPDESCRIPTION NVARCHAR(255) DEFAULT ' ',\n" +
                "FCLIENTNAME NVARCHAR(255) DEFAULT ' '\n" +
                ");"
                ,"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE') \n CREATE TABLE T_LOG_ARCHIVE (\n" +
                "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FUSERID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FBIZAPPID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FBIZOBJID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FORGID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FOPTIME DATETIME,\n" +
                "FCLIENTTYPE VARCHAR(30) DEFAULT ' ' NOT NULL,\n" +
                "FCLIENTIP VARCHAR(128) DEFAULT ' ' NOT NULL,\n" +
                "FARCHIVETIME DATETIME\n" +
                ");"
                ," EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE_L', 'T_LOG_ARCHIVE_L', 'FPKID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_FID') CREATE INDEX IDX_LOG_ARCHIVE_L_FID ON T_LOG_ARCHIVE_L ( FID ,FLOCALEID );"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_OPNAME') CREATE INDEX IDX_LOG_ARCHIVE_L_OPNAME ON T_LOG_ARCHIVE_L ( FOPNAME );"
                ," EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE', 'T_LOG_ARCHIVE', 'FID', '1';"
                ," IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_ARCHIVE_OPTIMEUSERID') CREATE INDEX IX_LOG_ARCHIVE_OPTIMEUSERID ON T_LOG_ARCHIVE ( FOPTIME ,FUSERID );"
         };
    }
}
