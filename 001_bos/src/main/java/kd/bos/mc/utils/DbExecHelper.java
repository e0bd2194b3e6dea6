/*
 * Manages one SqlHelper per database connection and uses it either to create a database instance
 * with its scripts or to find stored procedures that are missing. HELPERS caches a helper per
 * connection id. getSqlHelper reuses the cached helper, while refreshSqlHelper rebuilds it from
 * the current connection record. createDataBase always refreshes first, so it works with the
 * current connection settings. checkProcedures compares the routine names declared in the
 * procedure script with the names listed in the instance's information_schema.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBType;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FileUtils;

/**
 * 数据库(分库)执行辅助类
 */
public class DbExecHelper {

    /**
     * 数据库连接ID -> 最近一次使用的SqlHelper(保留其错误信息)
     */
    private static final Map<Long, SqlHelper> HELPERS = new ConcurrentHashMap<>();

    /**
     * Captures the routine name after an optional schema prefix and optional backticks or double
     * quotes; for example, "CREATE OR REPLACE PROCEDURE `db`.`p_init`(" yields p_init.
     */
    private static final Pattern PROCEDURE_PATTERN = Pattern.compile(
            "create\\s+(?:or\\s+replace\\s+)?(?:procedure|function)\\s+(?:[`\"]?\\w+[`\"]?\\.)?[`\"]?(\\w+)",
            Pattern.CASE_INSENSITIVE);

    private DbExecHelper() {
    }

    /**
     * sql执行处理
     */
    @FunctionalInterface
    public interface DbExecSqlHandler {
        void handle(Statement st) throws Exception;
    }

    /**
     * 获取数据库连接的SqlHelper
     *
     * @param dbConnId 数据库连接ID
     * @return 数据库连接不存在时返回 null
     */
    public static SqlHelper getSqlHelper(long dbConnId) {
        SqlHelper helper = HELPERS.get(dbConnId);
        // A cached helper is returned even if its connection record changed since it was built;
        // only refreshSqlHelper picks up new settings.
        return Objects.nonNull(helper) ? helper : refreshSqlHelper(dbConnId);
    }

    /**
     * 按当前数据库连接信息重建SqlHelper
     */
    static SqlHelper refreshSqlHelper(long dbConnId) {
        DynamicObject conn = DbConnectionService.getDbConnection(dbConnId);
        if (Objects.isNull(conn)) {
            // Drops the cached helper so that a deleted connection is not served from the cache
            // later.
            HELPERS.remove(dbConnId);
            return null;
        }
        SqlHelper helper = new SqlHelper(conn);
        HELPERS.put(dbConnId, helper);
        return helper;
    }

    /**
     * 新建分库：创建实例，执行分库对应的初始化脚本和存储过程脚本；已存在的分库跳过
     */
    public static void createDataBase(DataBase db) throws Exception {
        if (db.isExist()) {
            return;
        }
        SqlHelper sqlHelper = refreshSqlHelper(db.getDbId());
        if (Objects.isNull(sqlHelper)) {
            throw new Exception(String.format("数据库[%s]的数据源不存在", db.getDbinstance()));
        }
        if (!sqlHelper.getMcdbType().isSupportedCreate()) {
            throw new Exception(String.format("暂不支持[%s]数据库进行建库操作。", sqlHelper.getMcdbType().getDbName()));
        }
        String instance = db.getDbinstance();
        // The instance is created only when it is missing. The init scripts from getSqlFiles then
        // run in the order returned, and the procedure script runs last if its file exists.
        if (!sqlHelper.dbExists(instance)) {
            sqlHelper.exeSql4CreateDb(instance);
        }
        for (String file : sqlHelper.getSqlFiles(db)) {
            sqlHelper.exeSqlFile(instance, file);
        }
        File procedure = new File(sqlHelper.getProcedureFile());
        if (procedure.exists()) {
            sqlHelper.exeSqlFile(instance, procedure.getAbsolutePath());
        }
    }

    /**
     * 检查数据库实例中是否缺失存储过程脚本中的存储过程
     *
     * @param sqlHelper 数据库
     * @param instance  实例名称
     * @return 缺失时返回错误信息，否则返回空
     */
    public static String checkProcedures(SqlHelper sqlHelper, String instance) throws Exception {
        MCDBType mcdbType = sqlHelper.getMcdbType();
        if (!mcdbType.isSupportedCheckProcedures()) {
            return StringUtils.getEmpty();
        }
        File file = new File(sqlHelper.getProcedureFile());
        if (!file.exists()) {
            throw new Exception(String.format("存储过程脚本不存在：%s", file.getPath()));
        }
        Set<String> procedures = new LinkedHashSet<>();
        // The LinkedHashSet keeps script order and collapses duplicates, so a routine defined
        // twice is reported once.
        Matcher matcher = PROCEDURE_PATTERN.matcher(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        while (matcher.find()) {
            procedures.add(matcher.group(1).toLowerCase());
        }

        // For MySQL the current schema is database(); every other supported type uses
        // current_schema().
        String schema = MCDBType.MYSQL == mcdbType ? "database()" : "current_schema()";
        String sql = "select routine_name from information_schema.routines where routine_schema = " + schema;
        Set<String> exists = new HashSet<>();
        for (Map<String, Object> row : sqlHelper.query(instance, sql)) {
            // Every column value of every row is lowercased to match the lowercased script names,
            // so a difference in case alone is not reported as missing.
            for (Object name : row.values()) {
                exists.add(String.valueOf(name).toLowerCase());
            }
        }

        List<String> missing = new ArrayList<>();
        for (String procedure : procedures) {
            if (!exists.contains(procedure)) {
                missing.add(procedure);
            }
        }
        if (missing.isEmpty()) {
            return StringUtils.getEmpty();
        }
        // The missing names are joined with commas in script order; for example, instance erp
        // missing p_a and p_b lists "p_a,p_b".
        return String.format("数据库实例[%s]缺少存储过程[%s]", instance, String.join(",", missing));
    }
}
