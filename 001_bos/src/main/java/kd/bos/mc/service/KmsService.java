/*
 * Reads the key-management records. These are master keys with their tenants and status, RSA key
 * pairs per data center, and data keys bound to a master key, data center and schema. Most methods
 * are single ORM queries. The two tenant checks run parameterised SQL on the base route to find
 * tenants that already have another enabled master key. Private keys are rebuilt from stored
 * strings with RSAEncrypterUtil, and key-pair and data-key lookups only consider rows whose enable
 * flag is "1".
 */
package kd.bos.mc.service;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 密钥管理服务类：主密钥(mc_kms_entity)、公私钥(mc_kms_encrypt_key)、工作密钥(mc_kms_data_key)
 */
public class KmsService {

    private static final String ENTITY_KMS = "mc_kms_entity";
    private static final String ENTITY_ENCRYPT_KEY = "mc_kms_encrypt_key";
    private static final String ENTITY_DATA_KEY = "mc_kms_data_key";
    /**
     * Shared column list for getDataKey and getDataKeys.
     */
    private static final String DATA_KEY_FIELDS = "id,number,cmk,dcid,schema,datakey,istrust,encrypted,savenumber";

    private KmsService() {
    }

    public static DynamicObject getKms(Long id) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_KMS, "id,name,keystatus,tenant",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObjectCollection getKms(Set<Long> ids) {
        return QueryServiceHelper.query(ENTITY_KMS, "id,keystatus", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 获取完整的主密钥数据用于修改保存
     *
     * @return 不存在时返回 null
     */
    public static DynamicObject getKms4Save(Long id) {
        // Checked first so that an unknown id yields null instead of a load.
        if (!QueryServiceHelper.exists(ENTITY_KMS, new QFilter[]{new QFilter("id", "=", id)})) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_KMS);
    }

    public static DynamicObject[] getKmsTenants(Set<Long> ids) {
        return BusinessDataServiceHelper.load(ENTITY_KMS, "id,tenant", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 获取租户启用的主密钥
     */
    public static DynamicObject[] getKms4Api(long tenantId) {
        // Selects ids of master keys that list the given tenant and whose status equals the
        // enabled status; the ORM load afterwards turns those ids into objects.
        String sql = "SELECT T1.FID FROM T_MC_KMS T1 INNER JOIN T_MC_KMS_TENANT T2 ON T2.FID = T1.FID "
                + "WHERE T2.FBASEDATAID = ? AND T1.FKEYSTATUS = ?";
        List<Long> ids = DB.query(DBRoute.base, sql, new Object[]{tenantId, KmsCmkStatus.ENABLED.getStatus()}, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong("FID"));
            }
            return list;
        });
        // Returns early with an empty array, so no load is run with an empty id list.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY_KMS, "id", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 主密钥的租户中，已有其他启用主密钥的租户编码
     */
    public static List<String> getExistsEnabledTenants(DynamicObject kms) {
        // Tenant ids come from the multi-select tenant field, and entries with no base data are
        // dropped. kms must carry the tenant and id fields, as getKms loads them.
        List<Long> tenantIds = kms.getDynamicObjectCollection("tenant").stream()
                .map(t -> t.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(t -> (Long) t.getPkValue())
                .collect(Collectors.toList());
        return getEnabledKmsTenants(kms.getLong("id"), tenantIds);
    }

    /**
     * @param tenantIds 以逗号分隔的租户id
     * @return 已有其他启用主密钥的租户编码
     */
    public static List<String> getExistsKmsTenants(long id, String tenantIds) {
        // Blank pieces are skipped, so "1, 2," gives [1, 2]. A non-numeric piece makes parseLong
        // throw NumberFormatException.
        List<Long> ids = Arrays.stream(tenantIds.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .map(Long::parseLong).collect(Collectors.toList());
        return getEnabledKmsTenants(id, ids);
    }

    /**
     * 主密钥下是否已有工作密钥
     */
    public static boolean existsDataKey(long cmkId) {
        return QueryServiceHelper.exists(ENTITY_DATA_KEY, new QFilter[]{new QFilter("cmk", "=", cmkId)});
    }

    /**
     * 是否存在同名的其他主密钥
     */
    public static boolean exists(long id, String name) {
        return QueryServiceHelper.exists(ENTITY_KMS, new QFilter[]{
                new QFilter("name", "=", name),
                new QFilter("id", "!=", id)
        });
    }

    /**
     * 通过加密模式编码获取加密模式id
     *
     * @return 不存在时返回 0
     */
    public static long getModeId(String mode) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_kms_mode", "id", new QFilter[]{new QFilter("number", "=", mode)});
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("id");
    }

    /**
     * 获取数据中心的公钥
     */
    public static DynamicObject getEncryptKey(long dcId) {
        // A data center with no enabled key pair gives null.
        return QueryServiceHelper.queryOne(ENTITY_ENCRYPT_KEY, "id,publicKey", new QFilter[]{
                new QFilter("dc", "=", dcId),
                new QFilter("enable", "=", "1")
        });
    }

    /**
     * 获取数据中心的私钥
     *
     * @return 未生成公私钥时返回 null
     */
    public static PrivateKey getPrivateKey(long dcId) throws Exception {
        DynamicObject data = QueryServiceHelper.queryOne(ENTITY_ENCRYPT_KEY, "privateKey", new QFilter[]{
                new QFilter("dc", "=", dcId),
                new QFilter("enable", "=", "1")
        });
        if (Objects.isNull(data)) {
            return null;
        }
        // Any failure to turn the stored string into a key propagates as the declared Exception.
        return RSAEncrypterUtil.getPrivateKey(data.getString("privateKey"));
    }

    public static Map<Long, PrivateKey> getPrivateKey(Set<Long> dcIds) throws Exception {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ENCRYPT_KEY, "dc,privateKey", new QFilter[]{
                new QFilter("dc", "in", dcIds),
                new QFilter("enable", "=", "1")
        });
        // Keyed by data center id. Data centers with no enabled pair are absent, and if one has
        // several enabled rows, the last one read wins.
        Map<Long, PrivateKey> rs = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            rs.put(row.getLong("dc"), RSAEncrypterUtil.getPrivateKey(row.getString("privateKey")));
        }
        return rs;
    }

    /**
     * 获取主密钥下数据中心的工作密钥
     */
    public static DynamicObject getDataKey(long cmkId, long dcId, String schemaId) {
        // Master key, data center, schema and the enabled flag must all match.
        return QueryServiceHelper.queryOne(ENTITY_DATA_KEY, DATA_KEY_FIELDS, new QFilter[]{
                new QFilter("cmk", "=", cmkId),
                new QFilter("dcid", "=", dcId),
                new QFilter("schema", "=", schemaId),
                new QFilter("enable", "=", "1")
        });
    }

    /**
     * 获取租户下各数据中心启用的工作密钥
     *
     * @return 无租户时返回 null
     */
    public static DynamicObjectCollection getDataKeys(Set<Long> tenantIds) {
        // An empty set gives null rather than an empty collection, so callers must check for null.
        if (tenantIds.isEmpty()) {
            return null;
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id",
                new QFilter[]{new QFilter("tenantid", "in", tenantIds)});
        // Tenants with no data centers leave an empty id list, which is passed to the in filter as
        // it is.
        List<Long> dcIds = dcs.stream().map(dc -> dc.getLong("id")).collect(Collectors.toList());
        return QueryServiceHelper.query(ENTITY_DATA_KEY, DATA_KEY_FIELDS, new QFilter[]{
                new QFilter("dcid", "in", dcIds),
                new QFilter("enable", "=", "1")
        });
    }

    private static List<String> getEnabledKmsTenants(long excludeId, List<Long> tenantIds) {
        if (tenantIds.isEmpty()) {
            return Collections.emptyList();
        }
        // One ? per tenant id, so three tenants give "?,?,?"; the ids are bound as parameters, not
        // written into the SQL.
        String placeholders = String.join(",", Collections.nCopies(tenantIds.size(), "?"));
        // DISTINCT removes repeated tenant numbers when a tenant sits on several enabled keys, and
        // the key passed as excludeId is left out.
        String sql = "SELECT DISTINCT T3.FNUMBER FROM T_MC_KMS T1 "
                + "INNER JOIN T_MC_KMS_TENANT T2 ON T2.FID = T1.FID "
                + "INNER JOIN T_MC_TENANTS T3 ON T3.FID = T2.FBASEDATAID "
                + String.format("WHERE T1.FKEYSTATUS = ? AND T1.FID <> ? AND T2.FBASEDATAID IN (%s)", placeholders);
        // Parameter order must follow the placeholders: status, then the excluded key id, then the
        // tenant ids.
        List<Object> params = new ArrayList<>(tenantIds.size() + 2);
        params.add(KmsCmkStatus.ENABLED.getStatus());
        params.add(excludeId);
        params.addAll(tenantIds);
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            List<String> numbers = new ArrayList<>();
            while (rs.next()) {
                numbers.add(rs.getString("FNUMBER"));
            }
            return numbers;
        });
    }
}
