/*
 * Reads the databases configured for a data center and checks a DataBase list before saving. Each
 * entry carries database keys plus readonly and archive flags. The system database is the first
 * entry that is neither read-only nor archive and whose keys include sys. The metadata check
 * accepts any non-read-only entry whose keys include sys.meta. getSysDbSource and checkMustConfig
 * share the sys lookup, and getSysDbInstance applies the same rule to saved rows through
 * CommonUtils.getSplitArray.
 */
package kd.bos.mc.service;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据中心分库服务类(mc_datacenter_db_entity)
 */
public class DbSourceService {

    private static final String ENTITY = "mc_datacenter_db_entity";

    /**
     * 系统库分库标识
     */
    private static final String KEY_SYS = "sys";

    /**
     * 元数据库分库标识
     */
    private static final String KEY_META = "sys.meta";

    private DbSourceService() {
    }

    /**
     * 获取数据中心的归档标识(归档库以自身dbid作为标识)
     */
    public static List<String> getArchiveKeys(long dcId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "dbid", new QFilter[]{
                new QFilter("datacenterid", "=", dcId),
                new QFilter("archivedb", "=", Boolean.TRUE)
        });
        // Rows with an empty dbid are dropped, so the list only holds archive databases that have
        // an id.
        return rows.stream().map(row -> row.getString("dbid")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * 获取数据中心的可写分库
     */
    public static DynamicObjectCollection getWriteByDcId4Api(long dcId) {
        return QueryServiceHelper.query(ENTITY, "dbid", new QFilter[]{
                new QFilter("datacenterid", "=", dcId),
                new QFilter("readonly", "=", Boolean.FALSE)
        });
    }

    public static DynamicObjectCollection getByDcId4Api(long dcId) {
        return QueryServiceHelper.query(ENTITY, "dbid,readonly", new QFilter[]{new QFilter("datacenterid", "=", dcId)});
    }

    /**
     * 获取系统库(sys)所在的数据库连接
     *
     * @return 未配置系统库时返回 null
     */
    public static DynamicObject getSysDbSource(List<DataBase> dbList) {
        // With no qualifying sys entry, null is returned without calling DbConnectionService.
        DataBase sysDb = getSysDb(dbList);
        if (Objects.isNull(sysDb)) {
            return null;
        }
        return DbConnectionService.getDbConnection(sysDb.getDbId());
    }

    /**
     * 获取已保存的系统库实例名
     *
     * @return 未配置时返回空字符串
     */
    public static String getSysDbInstance(Long dcId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "dbid,dbinstance,readonly,archivedb",
                new QFilter[]{new QFilter("datacenterid", "=", dcId)});
        for (DynamicObject row : rows) {
            // Read-only and archive rows are skipped, matching getSysDb, so a read-only copy that
            // holds sys is never picked.
            if (row.getBoolean("readonly") || row.getBoolean("archivedb")) {
                continue;
            }
            String dbIds = row.getString("dbid");
            // The first qualifying row in query order wins.
            if (StringUtils.isNotEmpty(dbIds) && CommonUtils.getSplitArray(dbIds).contains(KEY_SYS)) {
                return row.getString("dbinstance");
            }
        }
        return StringUtils.getEmpty();
    }

    /**
     * 按数据中心编码生成分库的默认实例名：编码_首个分库标识
     */
    public static String getInstanceByDcCode(List<String> keys, String dcCode) {
        if (Objects.isNull(keys) || keys.isEmpty() || StringUtils.isEmpty(dcCode)) {
            return StringUtils.getEmpty();
        }
        // Only the first key names the instance, and a dotted key is first passed through
        // CommonUtils.getDbKeyNumber. For example, keys ["sys", "sys.meta"] with code "dc01" give
        // "dc01_sys".
        String number = keys.get(0);
        if (number.contains(".")) {
            number = CommonUtils.getDbKeyNumber(number);
        }
        return String.format("%s_%s", dcCode, number);
    }

    /**
     * 检查必须配置的分库：系统库
     */
    public static void checkMustConfig(List<DataBase> dbList) throws Exception {
        // Uses the same rule as getSysDb, so a list whose only sys entry is read-only or archive
        // also fails.
        if (Objects.isNull(getSysDb(dbList))) {
            throw new Exception("未配置系统库(sys)，请先配置完整再保存。");
        }
    }

    /**
     * 检查元数据库配置
     */
    public static void checkMetaConfig(List<DataBase> dbList) throws Exception {
        for (DataBase db : dbList) {
            // Unlike the sys check, an archive entry holding sys.meta passes as long as it is not
            // read-only; the first match ends the check.
            if (!db.isReadOnly() && db.getIds().contains(KEY_META)) {
                return;
            }
        }
        // An empty list also reaches this line, so an empty configuration always fails.
        throw new Exception("未配置元数据库(sys.meta)，请先配置完整再保存。");
    }

    private static DataBase getSysDb(List<DataBase> dbList) {
        for (DataBase db : dbList) {
            if (!db.isReadOnly() && !db.isArchiveDb() && db.getIds().contains(KEY_SYS)) {
                return db;
            }
        }
        return null;
    }
}
