/*
 * Stores per-environment resource-scan settings as key/value rows (enable, interval,
 * lastupdatetime, base_url) in T_MC_RESOURCE_CONFIG and offers typed reads and writes over them.
 * Each instance binds to one environment id through the nested DAO, which issues a database
 * statement on every call rather than caching. Loading the DAO class creates the table and its
 * index when they are absent. The static id listing feeds the scan loop, where isEnableSynchronize
 * and isExpired decide whether a scan runs.
 */
package kd.bos.mc.sec.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class SecResourceConfig {

    private static final Logger logger = LoggerBuilder.gotLogger(SecResourceConfig.class);

    /**
     * Default interval and expiry threshold: 5400000 ms is 90 minutes.
     */
    private static final long SYNC_INTERVAL = 5400000L;
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_LAST_UPDATE_TIME = "lastupdatetime";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_BASE_URL = "base_url";
    /**
     * Bound to the same envId as this config, so every read and write stays within one
     * environment.
     */
    private final InnerDAO dao;
    private final long envId;

    public SecResourceConfig(long envId) {
        this.envId = envId;
        this.dao = new InnerDAO(envId);
    }

    public long getEnvId() {
        return envId;
    }

    public String baseUrl() {
        // When no base_url row exists, this returns the DAO's empty default rather than null.
        return this.dao.get(KEY_BASE_URL);
    }

    public long lastUpdateTime() {
        String value = this.dao.get(KEY_LAST_UPDATE_TIME);
        // A null value falls back to 0, which isExpired treats as a sync long ago, so the
        // environment counts as expired.
        return value == null ? 0L : Long.parseLong(value);
    }

    public long interval() {
        String value = this.dao.get(KEY_INTERVAL);
        // Falls back to SYNC_INTERVAL when the stored value is null.
        return value == null ? SYNC_INTERVAL : Long.parseLong(value);
    }

    public void updateLastUpdateTime() {
        // Stores the current epoch milliseconds as a decimal string, which lastUpdateTime parses
        // back.
        this.dao.update(KEY_LAST_UPDATE_TIME, String.valueOf(new Date().getTime()));
    }

    public void updateBaseUrl(String baseUrl) {
        // base_url is not among the seeded defaults, and update changes only existing rows. So an
        // empty read, meaning no row, takes the insert path, and later calls update in place.
        if (StringUtils.isEmpty(this.dao.get(KEY_BASE_URL))) {
            this.dao.insert(KEY_BASE_URL, baseUrl);
        } else {
            this.dao.update(KEY_BASE_URL, baseUrl);
        }
    }

    public boolean isExpired() {
        // Example: last sync at T and now T+6000000 ms; 6000000 > 5400000, so the data is expired.
        // At T+5000000 ms it is not.
        return System.currentTimeMillis() - lastUpdateTime() > SYNC_INTERVAL;
    }

    /**
     * whether the function of synchronize resource data is enable.
     */
    public boolean isEnableSynchronize() {
        // parseBoolean is true only for "true" in any case; an empty or null value gives false.
        return Boolean.parseBoolean(this.dao.get(KEY_ENABLE));
    }

    /**
     * 激活、关闭同步资源功能
     */
    public void setEnable(boolean enable) {
        // This only updates, so it has no effect until an enable row exists, for example after
        // getConfigs has seeded the defaults.
        this.dao.update(KEY_ENABLE, String.valueOf(enable));
    }

    /**
     * enable: 是否启用同步资源数据.
     * interval: 同步时间间隔.
     * lastupdatetime: 上次同步时间, 用于判断对应环境是否需要进行同步资源信息.
     */
    public Map<String, String> getConfigs() {
        // The first call for an environment finds no rows, seeds the defaults, then reads them
        // back.
        Map<String, String> res = this.dao.getAll();
        if (res.isEmpty()) {
            createDefault();
            res = this.dao.getAll();
        }
        return res;
    }

    private void createDefault() {
        // The seeded defaults are enable=false, interval=5400000 and lastupdatetime=0; base_url is
        // left for updateBaseUrl to insert.
        Map<String, String> map = new HashMap<>();
        map.put(KEY_ENABLE, "false");
        map.put(KEY_INTERVAL, String.valueOf(SYNC_INTERVAL));
        map.put(KEY_LAST_UPDATE_TIME, String.valueOf(0L));
        // Each entry becomes a separate insert with its own generated id.
        map.forEach(this.dao::insert);
    }

    public static List<Long> listEnableSynchronizeEnvIds() {
        try {
            // Throwable also covers errors raised while the DAO class initializes; the loop then
            // receives an empty list and skips this pass.
            return InnerDAO.listEnableEnvIds();
        } catch (Throwable throwable) {
            logger.error("list enable synchronize env ids error.", throwable);
        }
        return Collections.emptyList();
    }

    private static class InnerDAO {

        private static final String TABLE_NAME = "T_MC_RESOURCE_CONFIG";
        private static final String INDEX_NAME = "IDX_MC_RES_CFG";
        private static final String PK_NAME = "PK_MC_RES_CFG";

        static {
            // The DDL runs once, when InnerDAO is first loaded; a failure is only logged, so later
            // queries hit whatever table state remains.
            try {
                if (!existTable()) {
                    createTable();
                }
                if (!existIndex()) {
                    createIndex();
                }
            } catch (Throwable throwable) {
                logger.error("init table {} error.", TABLE_NAME, throwable);
            }
        }

        static List<Long> listEnableEnvIds() {
            // Returns every environment that has an enable row, whatever its value; the caller
            // filters with isEnableSynchronize.
            final String sql = "SELECT FENVID FROM " + TABLE_NAME + " WHERE FKEY = ?;";
            return DB.query(DBRoute.base, sql, new Object[]{KEY_ENABLE}, rs -> {
                List<Long> res = new ArrayList<>(16);
                while (rs.next()) {
                    res.add(rs.getLong("FENVID"));
                }
                return res;
            });
        }

        private final long envId;

        private InnerDAO(long envId) {
            this.envId = envId;
        }

        void insert(String key, String value) {
            // FMODIFYTIME records the insert moment; update refreshes it.
            final String sql = "INSERT INTO " + TABLE_NAME + " (FID, FENVID, FKEY, FVALUE, FMODIFYTIME) VALUES (?,?,?,?,?);";
            DB.execute(DBRoute.base, sql, new Object[]{genId(), envId, key, value, new Date()});
        }

        Map<String, String> getAll() {
            final String sql = "SELECT FKEY, FVALUE FROM " + TABLE_NAME + " WHERE FENVID = ? ;";
            return DB.query(DBRoute.base, sql, new Object[]{envId}, resultSet -> {
                // If an environment has the same key twice, the row read later overwrites the
                // earlier one in the map.
                Map<String, String> res = new HashMap<>(4);
                while (resultSet.next()) {
                    res.put(resultSet.getString("FKEY"), resultSet.getString("FVALUE"));
                }
                return res;
            });
        }

        String get(String key) {
            final String sql = "SELECT FVALUE FROM " + TABLE_NAME + " WHERE FENVID = ? and FKEY = ? ;";
            return DB.query(DBRoute.base, sql, new Object[]{envId, key}, resultSet -> {
                // Only the first matching row is read; any further rows are ignored.
                if (resultSet.next()) {
                    return resultSet.getString("FVALUE");
                }
                return StringUtils.getEmpty();
            });
        }

        void update(String key, String value) {
            // When no row matches the environment and key, nothing changes.
            final String sql = "UPDATE " + TABLE_NAME + " SET FVALUE = ?, FMODIFYTIME = ? WHERE FENVID = ? AND FKEY = ? ;";
            DB.execute(DBRoute.base, sql, new Object[]{value, new Date(), envId, key});
        }

        private long genId() {
            // Ids come from the platform's per-table long id generator.
            return DB.genLongId(TABLE_NAME);
        }

        static void createTable() {
            // Keys default to a single space and values are NCLOB, so values of any length can be
            // stored as text.
            String createTableSql =
                "CREATE TABLE " + TABLE_NAME + "( " + "FID BIGINT NOT NULL ,  "
                    + "FENVID BIGINT NOT NULL, " + "FKEY VARCHAR (255) DEFAULT "
                    + "' ', " + "FVALUE NCLOB, " + "FMODIFYTIME DATETIME DEFAULT GETDATE() NOT NULL" + ") ;";
            DB.execute(DBRoute.base, createTableSql, null);
        }

        static void createIndex() {
            // First sets FID as the primary key through the P_ALTERPK procedure, then creates the
            // (FENVID, FKEY) index unless KSQL_INDEXES already lists it.
            DB.execute(DBRoute.base, "EXEC P_ALTERPK '" + PK_NAME + "', '" + TABLE_NAME + "', 'FID', '1';");

            DB.execute(DBRoute.base,
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + INDEX_NAME + "') " + "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME
                    + " ( FENVID " + " ,FKEY );");
        }

        static boolean existIndex() {
            return DB.exitsIndex(DBRoute.base, TABLE_NAME, INDEX_NAME);
        }

        static boolean existTable() {
            return DB.exitsTable(DBRoute.base, TABLE_NAME);
        }

    }
}
