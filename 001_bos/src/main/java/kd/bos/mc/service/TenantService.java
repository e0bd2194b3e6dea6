/*
 * Manages tenant records in the mc_tenants entity, looked up by id, number (billno) or cluster.
 * Loaded records can be turned into a Tenant model, and writes either overwrite every field or
 * only the fields the model supplies. Languages live in the languageentry child collection.
 * Reading enriches them through LanguageService, and writing rebuilds them from the model's list.
 * Deleting a tenant removes its data centers' related rows and then the tenant in one new
 * transaction, with an audit record and an operation log. A few helpers query data-center rows or
 * run SQL directly against the tenant table.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.data.DataApiService;
import kd.bos.mc.entity.TenantEntity;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class TenantService {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(TenantService.class);
    private final static String LANGUAGE_ENTRY = "languageentry";

    /**
     * Field list handed to MCAduitLog.delOp when a tenant is deleted. It covers header fields and
     * the language and config entry fields.
     */
    private static final String[] monitorFields =
            new String[]{
                    "billno"
                    , "name"
                    , "domainname"
                    , "timezone"
                    , "language"
                    , "licensesource"
                    , "joinimprovement"
                    , "synchronized"
                    , "signature"
                    , "prodinstcode"
                    , "cluster"
                    , "licensenum"
                    , "datacenternum"
                    , "languageentry.langnumber"
                    , "languageentry.langname"
                    , "languageentry.langid"
                    , "languageentry.isdefault"
                    , "entryentity1.key"
                    , "entryentity1.value_tag"
            };
    /**
     * 编号是否存在
     */
    public static boolean isExistNumber(String number, Long existId) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billno", "=", number));
        // An existId of 0 means a new record, so any row with the number counts. Any other id is
        // excluded, so a record being edited does not match itself. E.g. number "T01" held only by
        // id 5 with existId 5 gives false.
        if (existId != 0) {
            qFilters.add(new QFilter("id", "!=", existId));
        }
        return ORM.create().exists("mc_tenants", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 根据租户ID获取编码
     */
    public static String getNumber(long tenantId) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id,billno", new QFilter[]{
                new QFilter("id", "=", tenantId)
        });
        // Returns an empty string rather than null when no tenant has the id.
        if (Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }
        return data.getString("billno");
    }

    public static Tenant getTenantByTenantID(Long tenantId) {
        return getTenant(new QFilter("id", QCP.equals, tenantId));
    }


    public static Tenant getTenantByTenantNumber(String tenantNumber) {
        return getTenant(new QFilter("billno", QCP.equals, tenantNumber));
    }

    /**
     * Loads the full record through get and copies its fields into a Tenant, returning null when
     * nothing matches. The cluster stays a DynamicObject, while the time zone is reduced to its
     * id.
     */
    private static Tenant getTenant(QFilter qFilter) {
        DynamicObject data = get(qFilter);
        if (Objects.isNull(data)) {
            return null;
        }
        Tenant tenant = new Tenant();
        tenant.setId(data.getLong("id"));
        tenant.setBillNo(data.getString("billno"));
        tenant.setCluster(data.getDynamicObject("cluster"));
        tenant.setName(data.getString("name"));
        tenant.setDomainName(data.getString("domainname"));
        // Language entries are converted and enriched with names and numbers by getLanguageList.
        tenant.setLanguage(getLanguageList(data.getDynamicObjectCollection(LANGUAGE_ENTRY)));
        tenant.setProdnstCode(data.getString("prodinstcode"));
        tenant.setSignature(data.getString("signature"));
        tenant.setTimeZone(getTimeZoneId(data.getDynamicObject("timezone")));
        tenant.setLicenseNum(data.getInt("licensenum"));
        tenant.setDatacenterNum(data.getInt("datacenternum"));
        tenant.setCreateDate(data.getDate("createtime"));
        tenant.setSynchronized(data.getBoolean("synchronized"));
        tenant.setJoinImprovement(data.getBoolean("joinimprovement"));
        tenant.setNewLicense(data.getBoolean("newlicense"));
        // The stored license source string is mapped to the LicenseSource value.
        tenant.setLicenseSource(LicenseSource.get(data.getString("licensesource")));
        return tenant;
    }

    /**
     * Loads every field declared by TenantEntity, so the result can be changed and saved by
     * updateTenant, update and addLanguage.
     */
    public static DynamicObject get(QFilter qFilter) {
        return BusinessDataServiceHelper.loadSingle("mc_tenants", EntityUtils.getAllFieldStr(TenantEntity.class),
                new QFilter[]{qFilter});
    }

    /**
     * 编码获取主键id
     */
    public static long getTenantIdByNumber(String number) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id", new QFilter[]{
                new QFilter("billno", "=", number)
        });
        // Returns 0 when no tenant has the number, so 0 also means "not found".
        if (Objects.isNull(data)) {
            return 0;
        }
        return data.getLong("id");
    }

    private static long getTimeZoneId(DynamicObject dynamicObject) {
        // A missing time zone reference maps to 0, the value that update treats as "leave
        // unchanged".
        if (Objects.isNull(dynamicObject)) {
            return 0;
        }
        return dynamicObject.getLong("id");
    }

    /**
     * Builds one Language per entry row, in row order, holding the id and default flag. It then
     * fetches the full data for all collected ids in one call and copies description, name and
     * number onto each entry whose id matches. An entry whose id is not returned keeps only its id
     * and default flag. A null collection yields an empty list.
     */
    private static List<Language> getLanguageList(DynamicObjectCollection list) {
        if (Objects.isNull(list)) {
            return new ArrayList<>();
        }
        List<Language> returnList = new ArrayList<>(list.size());
        List<Long> idList = new ArrayList<>(list.size());
        for (DynamicObject languageObject : list) {
            Language language = new Language();
            language.setId(languageObject.getLong("langid"));
            language.setDefault(languageObject.getBoolean("isdefault"));
            idList.add(languageObject.getLong("langid"));
            returnList.add(language);
        }
        List<Language> tempLangList = LanguageService.getLanguageListByIds(idList);
        for (Language returnLang : returnList) {
            for (Language tempLang : tempLangList) {
                if (returnLang.getId() == tempLang.getId()) {
                    returnLang.setDescription(tempLang.getDescription());
                    returnLang.setName(tempLang.getName());
                    returnLang.setNumber(tempLang.getNumber());
                }
            }
        }
        return returnList;
    }

    /**
     * Full upsert keyed by billno. Every listed field is overwritten from the model, nulls
     * included, and a new record is created when the number is unknown. Language entries are
     * rebuilt only when the model's list is non-empty. Otherwise the stored rows stay.
     */
    public static void updateTenant(Tenant tenant) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants",
                EntityUtils.getAllFieldStr(TenantEntity.class),
                new QFilter[]{
                        new QFilter("billno", QCP.equals, tenant.getBillNo())
                });
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        }
        data.set("billno", tenant.getBillNo());
        data.set("name", tenant.getName());
        data.set("domainname", tenant.getDomainName());
        data.set("cluster", tenant.getCluster());
        data.set("prodinstcode", tenant.getProdnstCode());
        data.set("signature", tenant.getSignature());
        // The time zone id is turned into an entity reference by TimeZoneService.
        data.set("timezone", TimeZoneService.getTimeZoneDynamic(tenant.getTimeZone()));
        data.set("datacenternum", tenant.getDatacenterNum());
        data.set("licensenum", tenant.getLicenseNum());
        data.set("licenseexpire", tenant.getExpireDate());
        data.set("newlicense", tenant.isNewLicense());
        data.set("modifytime", tenant.getModifyDate());
        data.set("createtime", tenant.getCreateDate());
        data.set("language", tenant.getLanguageID());
        setLanguageEntry(data, tenant.getLanguage());
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * Partial update. Returns false for a null tenant or an unknown billno and does not create a
     * record. Only non-empty strings, a non-null cluster, a non-zero time zone and a non-empty
     * language list replace stored values. modifytime is set in every case, so a null modify date
     * is written as null.
     */
    public static boolean update(Tenant tenant) {
        if(Objects.isNull(tenant)){
            return false;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants",
                EntityUtils.getAllFieldStr(TenantEntity.class),
                new QFilter[]{
                        new QFilter("billno", QCP.equals, tenant.getBillNo())
                });
        if (Objects.isNull(data)) {
            return false;
        }

        if (StringUtils.isNotEmpty( tenant.getName())){
            data.set("name", tenant.getName());
        }

        if (StringUtils.isNotEmpty( tenant.getDomainName())){
            data.set("domainname", tenant.getDomainName());
        }

        if (tenant.getCluster() != null) {
            data.set("cluster", tenant.getCluster());
        }

        if (StringUtils.isNotEmpty( tenant.getProdnstCode())){
            data.set("prodinstcode", tenant.getProdnstCode());
        }

        if(tenant.getTimeZone() !=0){
            data.set("timezone", TimeZoneService.getTimeZoneDynamic(tenant.getTimeZone()));

        }

        if(null != tenant.getLanguage() && tenant.getLanguage().size()>0){
            setLanguageEntry(data, tenant.getLanguage());
        }

        data.set("modifytime", tenant.getModifyDate());

        // Uses update rather than save, since the record was loaded and is known to exist.
        SaveServiceHelper.update(data);
        return true;
    }

    /**
     * Replaces all entry rows. It clears the collection, then adds one row per language in list
     * order with seq counting from 0. A null or empty list leaves the collection untouched.
     */
    private static void setLanguageEntry(DynamicObject data, List<Language> languages) {
        if (languages != null && languages.size() > 0) {
            DynamicObjectCollection coll = data.getDynamicObjectCollection(LANGUAGE_ENTRY);
            coll.clear();
            long seq = 0;
            for (Language language : languages) {
                DynamicObject entryObj = new DynamicObject(coll.getDynamicObjectType());
                entryObj.set("langnumber", language.getNumber());
                entryObj.set("langname", language.getName());
                entryObj.set("langid", language.getId());
                entryObj.set("isdefault", language.isDefault());
                entryObj.set("seq", seq);
                coll.add(entryObj);
                seq++;
            }
        }
    }

    /**
     * Sends the tenant only when it joined the improvement program and is not yet synchronized.
     * Afterwards the flag is set in memory and stored, so later calls skip the send. If sendTenant
     * throws, the flag stays unset.
     */
    public static void send2DataOne(Tenant tenant) {
        boolean joinImprovement = tenant.isJoinImprovement();
        boolean isSynchronized = tenant.isSynchronized();
        LOGGER.info(String.format("参与产品改进计划：joinimprovement=%s,synchronized=%s", joinImprovement, isSynchronized));
        if (joinImprovement && !isSynchronized) {
            DataApiService.sendTenant(tenant);
            tenant.setSynchronized(true);
            updateSynchronized(tenant);
        }
    }

    public static void updateSynchronized(Tenant tenant) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants", "synchronized",
                new QFilter[]{
                        new QFilter("billno", QCP.equals, tenant.getBillNo())
                });
        if (Objects.isNull(data)) {
            return;
        }
        // The flag is stored as the string "1" or "0".
        data.set("synchronized", tenant.isSynchronized() ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * A null id is ignored. Inside a new transaction, the rows tied to the tenant's data centers
     * are deleted first, then the data-center rows, and then the tenant is audited and deleted. On
     * an exception, a failure log is written, the transaction is marked for rollback and the
     * exception is rethrown. An error during that cleanup is only logged, so the first exception
     * still propagates.
     */
    public static void deleteTenantById(Long tenantId) {
        if (Objects.isNull(tenantId)) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 获取
                List<DataCenter> dcs = DataCenterService.getDataCenterListByTenantID(tenantId);
                // 删除
                if (!dcs.isEmpty()) {
                    // Child rows keyed by datacenterid are removed before the data-center rows
                    // themselves, which are keyed by id.
                    List<Long> dcIds = dcs.stream().map(p -> p.getCenterId()).collect(Collectors.toList());
                    DeleteServiceHelper.delete("mc_datacenter_db_entity", new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
                    DeleteServiceHelper.delete("mc_yzjcompany_entity", new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
                    DeleteServiceHelper.delete("mc_datacenter_versions", new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
                    DeleteServiceHelper.delete("mc_datacenter_entity", new QFilter[]{new QFilter("id", "in", dcIds)});
                }

                // The tenant is read before its delete so the audit record can hold its current
                // values.
                DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache(tenantId, "mc_tenants");
                MCAduitLog.delOp(new DynamicObject[]{tenant}, monitorFields);
                DeleteServiceHelper.delete("mc_tenants", new QFilter[]{new QFilter("id", "=", tenantId)});
                Tools.addLog("mc_tenants", "删除租户", String.format("删除租户%s成功", tenantId));
            } catch (Exception ex) {
                try {
                    Tools.addLog("mc_tenants", "删除租户", String.format("删除租户%s失败", tenantId));
                    h.markRollback();
                } catch (Exception exx) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exx));
                }
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                throw ex;
            }
        }
    }

    /**
     * Returns an empty list when the cluster has no tenants.
     */
    public static List<Long> getTenantIDByClusterID(Long clusterId) {
        DynamicObjectCollection col = QueryServiceHelper.query("mc_tenants", "id",
                new QFilter[]{
                        new QFilter("cluster", "=", clusterId)
                });
        ArrayList<Long> ids = new ArrayList<>();
        if (!col.isEmpty()) {
            col.forEach(obj -> {
                ids.add(obj.getLong("id"));
            });
        }
        return ids;
    }

    public static List<Long> getTenantIds(Long[] clusterIds) {
        DynamicObjectCollection col = QueryServiceHelper.query("mc_tenants", "id",
                new QFilter[]{
                        new QFilter("cluster", "in", clusterIds)
                });
        return col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Maps each tenant id in the cluster to its number, and returns an empty map when there are
     * none.
     */
    public static Map<Long, String> getTenantNum(Long clusterId) {
        Map<Long, String> res = new HashMap<>();
        DynamicObjectCollection col = QueryServiceHelper.query("mc_tenants", "id,billno",
                new QFilter[]{
                        new QFilter("cluster", "=", clusterId)
                });
        if (!col.isEmpty()) {
            col.forEach(obj -> {
                String s = res.put(obj.getLong("id"), obj.getString("billno"));
            });
        }
        return res;
    }

    /**
     * Reads through the cache. The returned map is looked up with the tenant id as its key.
     */
    public static String getTenantNumByTenantId(Long tenantId) {
        Map<Object, DynamicObject> obj = BusinessDataServiceHelper.loadFromCache(
                "mc_tenants", "billno",
                new QFilter[]{
                        new QFilter("id", "=", tenantId)
                });
        return obj.get(tenantId).getString("billno");
    }

    /**
     * Returns cached objects keyed by id, loaded in descending cluster order.
     */
    public static Map<Object, DynamicObject> getTenantName(List<Long> tenantIds) {
        String selectFields = "id,billno,name,cluster";
        String orderByExpr = "cluster desc ";
        return BusinessDataServiceHelper.loadFromCache("mc_tenants", selectFields,
                new QFilter[]{
                        new QFilter("id", "in", tenantIds)
                }, orderByExpr);
    }

    /**
     * Returns only names, in query order, without their ids.
     */
    public static List<String> _getTenantName(List<Long> tenantIds) {
        String selectFields = "name";
        return QueryServiceHelper.query("mc_tenants", selectFields,
                        new QFilter[]{
                                new QFilter("id", "in", tenantIds)
                        }).stream()
                .map(o -> o.getString("name")).collect(Collectors.toList());
    }

    /**
     * Returns 0 when the tenant is missing, while getClusterId returns null in that case.
     */
    public static long getEnvironmentIdByTenantId(long tenantId) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "cluster", new QFilter[]{
                new QFilter("id", "=", tenantId)
        });
        if (Objects.isNull(data)) {
            return 0;
        }
        return data.getLong("cluster");
    }

    public static Long getClusterId(long tenantId) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_tenants", "cluster",
                new QFilter[]{
                        new QFilter("id", "=", tenantId)
                });
        if (Objects.isNull(obj)) {
            return null;
        }
        return obj.getLong("cluster");
    }

    public static DynamicObject loadSingle(String tenantNumber, String selectField) {
        return BusinessDataServiceHelper.loadSingle("mc_tenants", selectField,
                new QFilter[]{
                        new QFilter("billno", "=", tenantNumber)
                });
    }

    /**
     * Loads the number and the key/value config entry rows for each tenant in the set.
     */
    public static DynamicObject[] loadTenantConf(Set<Long> tenantIds) {
        String selectedFields = "billno,entryentity1.key,entryentity1.value";
        return BusinessDataServiceHelper.load("mc_tenants", selectedFields,
                new QFilter[]{
                        new QFilter("id", "in", tenantIds)
                });
    }

    /**
     * Returns the tenant's entryentity1 rows. If the tenant or its collection is missing, it
     * returns a new empty collection.
     */
    public static DynamicObjectCollection loadTenantConfig(String tenantNum) {
        String selectedFields = "entryentity1.key,entryentity1.value";
        String tenantConfig = "entryentity1";
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_tenants", selectedFields,
                new QFilter[]{
                        new QFilter("billno", "=", tenantNum)
                });
        if (!Objects.isNull(object) && !Objects.isNull(object.getDynamicObjectCollection(tenantConfig))) {
            return object.getDynamicObjectCollection(tenantConfig);
        }
        return new DynamicObjectCollection();
    }

    /**
     * Adds one tenant id per matching data-center row without removing duplicates. A tenant that
     * owns several of the given data centers therefore appears once for each of them.
     */
    public static List<Long> getTenantIDsByDCIDs(Long[] dcIds) {
        //获取租户ID
        DynamicObjectCollection datacenters =
                QueryServiceHelper.query("mc_datacenter_entity",
                        "tenantid", new QFilter[]{
                                new QFilter("id", "in", dcIds)
                        });
        if (datacenters.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<Long> tenantIds = new ArrayList<>();
        datacenters.forEach(dynamicObject -> {
            tenantIds.add(dynamicObject.getLong("tenantid"));
        });
        return tenantIds;
    }

    /**
     * Adds only the language numbers the tenant does not already have and keeps the existing rows.
     * New rows take their number, name and id from getIntLanguageByNumbers. Their seq starts at
     * the current count plus one, and isdefault is not set. The tenant is saved only when
     * something was added. E.g. current [A] with input [A, B] adds B with seq 2.
     */
    public static void addLanguage(long tenantId, List<String> langNumbs) {
        DynamicObject tenant = get(new QFilter("id", "=", tenantId));
        DynamicObjectCollection langCollection = tenant.getDynamicObjectCollection("languageentry");
        DynamicObjectType dt = langCollection.getDynamicObjectType();
        List<String> currentLang = langCollection.stream().map(o -> o.getString("langnumber")).collect(Collectors.toList());
        List<String> addLang = langNumbs.stream().filter(l -> !currentLang.contains(l)).collect(Collectors.toList());
        if (!addLang.isEmpty()) {
            DynamicObject[] langData = LanguageService.getIntLanguageByNumbers(addLang);
            int seq = currentLang.size() + 1;
            for (DynamicObject langDatum : langData) {
                DynamicObject langEntity = new DynamicObject(dt);
                langEntity.set("langnumber", langDatum.getString("number"));
                langEntity.set("langname", langDatum.getString("name"));
                langEntity.set("langid", langDatum.getString("id"));
                langEntity.set("seq", seq);
                langCollection.add(langEntity);
                seq++;
            }
            tenant.set("languageentry", langCollection);
            SaveServiceHelper.save(new DynamicObject[]{tenant});
        }
    }

    /**
     * True when at least one data center of the tenant has enable "1".
     */
    public static boolean checkTenantHasEnableDc(Object tenantId){
        QFilter filter = new QFilter("tenantid", "=", tenantId);
        filter.and("enable", "=", "1");
        return QueryServiceHelper.exists("mc_datacenter_entity", filter.toArray());
    }

    /**
     * Runs plain SQL on the base route and maps each number to its name. If numbers repeat, the
     * later row's name overwrites the earlier one.
     */
    public static Map<String, String> listTenantName(long envId) {
        String sql = "SELECT FNUMBER, FNAME FROM T_MC_TENANTS WHERE FCLUSTERID = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{envId}, resultSet -> {
            Map<String, String> map = new HashMap<>(16);
            while (resultSet.next()) {
                map.put(resultSet.getString("FNUMBER"), resultSet.getString("FNAME"));
            }
            return map;
        });
    }
}
