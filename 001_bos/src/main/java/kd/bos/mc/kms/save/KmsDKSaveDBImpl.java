/*
 * Spreads a data key across the database instances listed in the "dbinfo" JSON array of
 * dks.getSc(), where each entry gives a connection id ("id") and an instance name ("ins").
 * saveDistribute makes sure table T_MC_KMS_DK_<mcId> exists in each instance and then inserts one
 * row holding a random index X and its Base64-encoded sub-key. loadDistribute reads that row back
 * from every instance and returns X mapped to the decoded bytes. SqlHelper objects are built
 * lazily and cached per connection id, while mcId, time, dks and errorMessages are inherited from
 * KmsDataKeySaveService.
 */
package kd.bos.mc.kms.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.DataKeySaveHelper;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.util.StringUtils;

/**
 * 数据密钥存储服务（存储到数据库）
 *
 */
class KmsDKSaveDBImpl extends KmsDataKeySaveService {

    /**
     * One JSON entry per instance, in the order of the dbinfo array; this list decides which
     * instances are written and read.
     */
    private List<JSONObject> dbList = new ArrayList<>(8);

    private Map<Long, SqlHelper> helperMap = new HashMap<>(8);

    private static final String TB_NAME = "T_MC_KMS_DK_%s";
    private static final String FIELD_X = "FSUBX";
    private static final String FIELD_DK = "FSUBDK";
    private static final String CREATE_TB_SQL = "CREATE TABLE %s (FSCNUMBER VARCHAR(36) DEFAULT ' ' NOT NULL,"
            + "FCREATETIME DATETIME,FDKID BIGINT DEFAULT 0 NOT NULL,FSUBX BIGINT DEFAULT 0 NOT NULL,"
            + "FSUBDK NCLOB);";

    private static final String SAVE_DK_SQL = "INSERT INTO %s (FSCNUMBER, FCREATETIME, FDKID, FSUBX, FSUBDK)"
            + "values ('%s', {ts'%s'}, %s, %s, '%s');";

    private static final String QUERY_DK_SQL = "SELECT FSUBX, FSUBDK FROM %s WHERE FDKID = %s;";

    private static final Base64.Encoder ENCODER = Base64.getEncoder();
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    KmsDKSaveDBImpl(DataKeySaveHelper dks) {
        super(dks);
        String dbInfo = dks.getSc().getString("dbinfo");
        // With no dbinfo the list stays empty, so loading returns an empty map and saving does
        // nothing.
        if (StringUtils.isEmpty(dbInfo)) {
            return;
        }
        JSONArray arr = JSONArray.parseArray(dbInfo);
        for (Object o : arr) {
            dbList.add((JSONObject) o);
        }
    }

    @Override
    Map<Integer, byte[]> loadDistribute(DynamicObject dk) throws Exception {
        if (dbList.isEmpty()) {
            return new HashMap<>();
        }
        Map<Integer, byte[]> subKeys = new HashMap<>(dbList.size());
        for (JSONObject db : dbList) {
            SqlHelper helper = getHelper(db.getLong("id"));
            if (Objects.isNull(helper)) {
                continue;
            }
            String instance = db.getString("ins");
            Object[] info;
            try {
                // A failed query is recorded in errorMessages and that instance is skipped, so one
                // bad instance does not stop the rest from loading.
                info = query(helper, instance, dk.getLong("id"));
            } catch (Exception e) {
                info = new Object[]{};
                this.errorMessages.add(String.format("数据库实例[%s]查询异常：%s", instance, e.getMessage()));
            }
            if (info.length == 0) {
                continue;
            }
            // FSUBX is a BIGINT and the driver may return any numeric type, so the value goes
            // through a string, e.g. Long 3 becomes "3" and then 3. If two instances hold the same
            // X, the later one overwrites the earlier in the map.
            int x = Integer.parseInt(String.valueOf(info[0]));
            byte[] subKey = DECODER.decode((String) info[1]);
            subKeys.put(x, subKey);
        }

        return subKeys;
    }

    @Override
    void saveDistribute(DynamicObject dk) throws Exception {
        if (dbList.isEmpty()) {
            return;
        }
        for (JSONObject db : dbList) {
            SqlHelper helper = getHelper(db.getLong("id"));
            // An unknown connection is skipped, but unlike loading, any exception from the table
            // check or insert propagates and stops the remaining instances.
            if (Objects.isNull(helper)) {
                continue;
            }
            String instance = db.getString("ins");
            // 检查表是否存在，如果不存在则新建
            checkAndCreateTable(helper, instance);
            // 保存并记录在哪一个X
            save(helper, instance, dk.getLong("id"));
        }
    }

    /**
     * 获取SqlHelper
     */
    private SqlHelper getHelper(long id) {
        SqlHelper helper = helperMap.get(id);
        if (Objects.nonNull(helper)) {
            return helper;
        }
        DynamicObject conn = DbConnectionService.getDbConnection(id);
        if (Objects.isNull(conn)) {
            // A null result is not cached, so later calls look the connection up again.
            return null;
        }
        long dbId = conn.getLong("id");
        helper = new SqlHelper(conn);
        helperMap.put(dbId, helper);
        return helper;
    }

    /**
     * 查询数据
     */
    private Object[] query(SqlHelper helper, String instance, long dkId) throws Exception {
        // The statement is written in KSQL and translated to the dialect of the helper's database
        // type; only the first result row is used.
        String kSql = String.format(QUERY_DK_SQL, getTbName(mcId), dkId);
        int ksType = helper.getMcdbType().getKsType();
        String sql = TransUtil.translate(kSql, ksType, new FormatOptions());

        List<Map<String, Object>> rs = helper.query(instance, sql);
        if (rs.isEmpty()) {
            return new Object[]{};
        }

        // 列名大小写随数据库驱动（如 PostgreSQL 为小写）
        Map<String, Object> data = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        data.putAll(rs.get(0));
        return new Object[]{data.get(FIELD_X), data.get(FIELD_DK)};
    }

    /**
     * 保存数据（每个数据库实例各保存一条）
     */
    private void save(SqlHelper helper, String instance, long dkId) throws Exception {
        // X and its sub-key are drawn from dks on each call, so every instance stores its own
        // pick.
        int randomX = dks.getRandomX();
        String randomSubKey = ENCODER.encodeToString(dks.getRandomSubKey(randomX));
        String scNumber = dks.getSc().getString("number");

        // All values are formatted directly into the SQL text, with the inherited time placed in
        // the {ts'...'} timestamp escape.
        String kSql = String.format(SAVE_DK_SQL, getTbName(mcId), scNumber, time, dkId, randomX, randomSubKey);
        int ksType = helper.getMcdbType().getKsType();
        String sql = TransUtil.translate(kSql, ksType, new FormatOptions());
        helper.exeSql(instance, sql);
    }

    /**
     * 检查并创建存储表
     */
    private void checkAndCreateTable(SqlHelper helper, String instance) throws Exception {
        // A missing instance throws, which aborts saveDistribute for every instance after it.
        if (!helper.dbExists(instance)) {
            throw new Exception(String.format("实例[%s]不存在", instance));
        }
        String tbName = getTbName(mcId);
        try {
            // 按本表的列检查表是否存在（表无 fid 列）
            helper.query(instance, String.format("SELECT FDKID FROM %s WHERE 1 <> 1", tbName));
            return;
        } catch (Exception e) {
            // 表不存在，新建
        }
        int ksType = helper.getMcdbType().getKsType();
        String kSql = String.format(CREATE_TB_SQL, tbName);
        helper.exeSql(instance, TransUtil.translate(kSql, ksType, new FormatOptions()));
    }

    /**
     * For example, mcId 12 gives T_MC_KMS_DK_12, so each value of mcId has its own table.
     */
    private static String getTbName(long mcId) {
        return String.format(TB_NAME, mcId);
    }
}
