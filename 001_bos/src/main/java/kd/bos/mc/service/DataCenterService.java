/*
 * Reads and writes data center rows of mc_datacenter_entity, with their database rows
 * (mc_datacenter_db_entity), Yzj company rows (mc_yzjcompany_entity) and product version rows, and
 * maps them to DataCenter, DataBase and YzjCompany models. Plain lookups go through
 * QueryServiceHelper and entity loads through BusinessDataServiceHelper. createDC2Dyn builds a
 * full DataCenter by also loading the Yzj row and the database rows for the center id.
 * saveDataCenter writes the main row first, because the Yzj and database rows are keyed by the id
 * that save produces, and then rewrites the tenant's isdefault flags. Cluster-level queries
 * resolve tenants through TenantService and then filter data centers by tenant id.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.auditlog.BizModifyDirtyManager;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.entity.UpgradeDcInfo;
import kd.bos.mc.entity.DatacenterEntity;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Static helper whose only shared state is the logger, the display-name function and the
 * monitored-field list; the private constructor stops instances being made.
 */
public class DataCenterService
{
    private static final Logger LOGGER = LoggerBuilder.gotLogger( DataCenterService.class );

    /**
     * Picks the display name for a version row: the displayname column when it is non-empty,
     * otherwise the version column, so a row with an empty displayname shows its version text
     * instead.
     */
    private static DisplayNameWrapper<DynamicObject> displayNameWrapper = o -> StringUtils.isEmpty( o.getString( "displayname" ) ) ?
            o.getString( "version" ) : o.getString( "displayname" );

    private DataCenterService()
    {
    }

    /**
     * Queries id, number, name and tenantid of every data center whose id is in dcIds and returns
     * plain query rows rather than loaded entities; getDCNames builds on it.
     */
    public static DynamicObjectCollection get(List<Long> dcIds){
        return QueryServiceHelper.query("mc_datacenter_entity", "id,number,name,tenantid", new QFilter[]{new QFilter("id", "in", dcIds)});
    }

    /**
     * 判断number是否重复
     *
     * @param number  编码
     * @param centerId  实体id
     * @return true: 存在 false: 不存在
     */
    public static boolean isExistNumber(String number, Long centerId) {
        // A null or empty code is reported as not existing, and no query is made.
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("number", "=", number));
        // When an existing center is edited, its own id is excluded, so saving it with an
        // unchanged code is not a duplicate; with a null centerId (a new record) any row holding
        // the code counts.
        if (Objects.nonNull(centerId)) {
            qFilters.add(new QFilter("id", "!=", centerId));
        }
        // Only the id field is loaded through the cache-backed loader; any non-empty result means
        // another row already holds the number.
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("mc_datacenter_entity", "id", qFilters.toArray(new QFilter[0]));
        return Objects.nonNull(data) && !data.isEmpty();
    }

    /**
     * 判断数据中心是否同一租户下
     *
     * @param id
     * @param tenantId
     * @return
     */
    public static boolean isExistTenant(long id, long tenantId)
    {
        // True only when one row matches both the id and the tenant id, that is, the data center
        // belongs to that tenant.
        return QueryServiceHelper.exists("mc_datacenter_entity",
            new QFilter[] { new QFilter("id", "=", id), new QFilter("tenantid", "=", tenantId) });
    }

    /**
     * 获取租户下的数据中心
     *
     * @param tenantId
     *        租户
     * @return
     */
    public static DynamicObject[] getDataCenters4Tenant(long tenantId)
    {
        // Loads id, enable and name of each data center of the tenant as entity objects, with no
        // enable filter, so disabled centers are included.
        return BusinessDataServiceHelper.load("mc_datacenter_entity", "id,enable,name",
            new QFilter[] { new QFilter("tenantid", "=", tenantId) });
    }

    /**
     * 获取数据中心实体
     *
     * @param dataCenterId
     *        数据中心id
     * @return
     */
    public static DynamicObject getDataCenter(long dataCenterId)
    {
        // Loads every field listed by DatacenterEntity for the matching id; createDC2Dyn reads
        // many of these columns, so it depends on them all being selected here.
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_entity",
            EntityUtils.getAllFieldStr( DatacenterEntity.class ),
            new QFilter[] { new QFilter("id", "=", dataCenterId) });
    }

    /**
     * 根据id获取数据中心信息
     *
     * @param dataCenterId
     * @return
     */
    public static DataCenter getDataCenterById(Long dataCenterId) {
        // A null id and an unknown id both give null rather than an exception; a found row is
        // expanded into a full DataCenter with its Yzj and database details.
        if (Objects.isNull(dataCenterId)) {
            return null;
        }
        DynamicObject data = getDataCenter(dataCenterId);
        if (Objects.isNull(data)) {
            return null;
        }
        return createDC2Dyn(data);
    }

    /**
     * 通过动态对象创建数据中心对像
     * @param data 动态源
     * @return DataCenter
     */
    private static DataCenter createDC2Dyn(DynamicObject data) {
        // Scalar columns are copied first; flag columns are read as strings and converted through
        // CommonUtils.getBoolean, while iseslogenable is read with getBoolean directly.
        DataCenter dc = new DataCenter();
        dc.setCenterId(data.getLong("id"));
        dc.setDcName(data.getString("name"));
        dc.setCode(data.getString("number"));
        dc.setAdminPhone(data.getString("adminphone"));
        dc.setAdminEmail(data.getString("adminemail"));
        dc.setUserPhone(data.getString("userphone"));
        dc.setOutSystemFlag(data.getString("outsystemflag"));
        dc.setVersion(data.getString("version"));
        dc.setLoginType(data.getString("logintype"));
        dc.setSsoPlugin(data.getString("ssoplugin"));
        dc.setDbRule(data.getString("dbrule"));
        dc.setDefault(CommonUtils.getBoolean(data.getString("isdefault")));
        dc.setSynchronize(CommonUtils.getBoolean(data.getString("issynchorized")));
        dc.setEnable(CommonUtils.getBoolean(data.getString("enable")));
        dc.setHasSynchronize(CommonUtils.getBoolean(data.getString("hasynchronized")));
        dc.setTenantId(data.getLong("tenantid"));
        dc.setCreateTime(data.getDate("createtime"));
        dc.setModifyTime(data.getDate("modifytime"));
        dc.setDbReadOnly(CommonUtils.getBoolean(data.getString("dbreadonly")));
        dc.setDtsEnable(CommonUtils.getBoolean(data.getString("isdtsenable")));
        dc.setDcDomain(data.getString("dcdomain"));
        dc.setEsLogIds(data.getString("eslogids"));
        dc.setEsCluster(data.getLong("escluster"));
        dc.setEsLogEnable(data.getBoolean("iseslogenable"));
        // olapids and olapbudget are reference fields that load as nested objects; only their id
        // is kept, olapids as a string and olapbudget as a long, and a missing reference leaves
        // the model field unset.
        DynamicObject olap = data.getDynamicObject("olapids");
        if (Objects.nonNull(olap)){
            dc.setOlapIds(String.valueOf(olap.getLong("id")));
        }
        DynamicObject olapBudget = data.getDynamicObject("olapbudget");
        if (Objects.nonNull(olapBudget)){
            dc.setOlapBudget(olapBudget.getLong("id"));
        }
        dc.setEsLogArchiveInfo(data.getString("eslogarchiveinfo"));

        // Needs the center id set above, because the Yzj lookup filters on dc.getCenterId(); it
        // adds one loader call per center.
        dc.setYzjCompany(getYzjCompanyByDataCenter(dc));

        // One more loader call per center for its database rows, so getDataCenterListByTenantID
        // over N centers makes 1 + 2N loader calls in all.
        DynamicObject[] dbSources = BusinessDataServiceHelper.load("mc_datacenter_db_entity",
                DataCenterService.getDbSourceColumns(), new QFilter[] { new QFilter("datacenterid", "=", dc.getCenterId()) });
        List<DataBase> dbList = new ArrayList<>(10);
        for (DynamicObject dbSource : dbSources) {
            dbList.add(createDataBaseByDyn(dbSource));
        }
        dc.setDataBaseList(dbList);
        return dc;
    }

    /**
     * 通过动态对象创建数据库对象
     * @param dynamicObject 动态源
     * @return DataBase
     */
    private static DataBase createDataBaseByDyn(DynamicObject dynamicObject) {
        // dbid holds the route keys, which CommonUtils.getSplitArray splits into the ids array;
        // completedDBCrate later checks one table for each entry.
        DataBase dataBase = new DataBase();
        dataBase.setDcId(dynamicObject.getLong("datacenterid"));
        dataBase.setDbId(dynamicObject.getLong("dbsource"));
        dataBase.setDbinstance(dynamicObject.getString("dbinstance"));
        dataBase.setDbName(dynamicObject.getString("dbname"));
        dataBase.setIds(CommonUtils.getSplitArray(dynamicObject.getString("dbid")));
        dataBase.setReadOnly(dynamicObject.getBoolean("readonly"));
        dataBase.setBlueGreen(dynamicObject.getBoolean("bluegreen"));
        dataBase.setLoadfactor(dynamicObject.getString("loadfactor"));
        dataBase.setArchiveDb(dynamicObject.getBoolean("archivedb"));
        // db_split is the text that saveDBInfo writes from the split list; when the column is null
        // the split list is left as DataBase initialises it.
        String split = dynamicObject.getString("db_split");
        if (split != null){
            dataBase.setSplitList(Tools.getPKLongList(split));
        }

        return dataBase;
    }

    /**
     * 获取租户下的数据中心列表
     *
     * @param tenantId
     * @return
     */
    public static List<DataCenter> getDataCenterListByTenantID(Long tenantId)
    {
        // Delegates with enabledOnly false, so disabled centers are included.
        return getDataCenterListByTenantID(tenantId, false);
    }

    /**
     * 获取租户下的数据中心列表
     * true: 只拿启用的数据中心
     * false: 忽略状态
     * @param tenantId
     * @return
     */
    public static List<DataCenter> getDataCenterListByTenantID(Long tenantId, boolean enabledOnly)
    {
        List<DataCenter> list = new ArrayList<>(10);
        // A null tenant returns an empty, mutable list without querying.
        if (Objects.isNull(tenantId)) {
            return list;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tenantid", "=", tenantId));
        // Enabled rows are matched here by the string "1" in enable, whereas the cluster queries
        // below match Boolean.TRUE or "true".
        if (enabledOnly) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        // Rows are sorted newest first by createtime, and each is expanded through createDC2Dyn,
        // so every entry carries its Yzj and database details.
        DynamicObject[] data = BusinessDataServiceHelper.load("mc_datacenter_entity",
                EntityUtils.getAllFieldStr( DatacenterEntity.class ), filters.toArray(new QFilter[0]), "createtime desc");
        if (Objects.isNull(data)) {
            return list;
        }
        for (DynamicObject dataCenterObject : data) {
            list.add(createDC2Dyn(dataCenterObject));
        }
        return list;
    }

    /**
     * 获取租户下可用的DCId
     * @param tenantId
     * @return dc ID
     */
    public static List<String> getEnableDCIdListByTenantId(long tenantId){
        // Ids are returned as strings; an empty query keeps the initial empty list, otherwise a
        // new list collected from the stream replaces it.
        List<String> res = new ArrayList<>();
        DynamicObjectCollection query = QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[]{
                new QFilter("tenantid", "=", tenantId),
                new QFilter("enable", "=", "1")});
        if (!query.isEmpty()){
            res = query.stream().map(o -> String.valueOf(o.getLong("id")))
                    .collect(Collectors.toList());
        }
        return res;
    }

    /**
     * 获取数据中心的云助通配置
     *
     * @param dc
     * @return
     */
    private static YzjCompany getYzjCompanyByDataCenter(DataCenter dc)
    {
        // Returns null for a null center or when no Yzj row exists for the center id, so a
        // DataCenter's Yzj company may be null.
        if (Objects.isNull(dc)) {
            return null;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_yzjcompany_entity", getYzjCompanyColumns(), new QFilter[] {
                new QFilter("datacenterid", "=", dc.getCenterId()) });
        if (Objects.isNull(data)) {
            return null;
        }
        YzjCompany yzjCompany = new YzjCompany();
        yzjCompany.setTenantId(data.getLong("tenantid"));
        yzjCompany.setCompanyName(data.getString("companyname"));
        yzjCompany.setEid(data.getString("eid"));
        yzjCompany.setYzjurl(data.getString("yzjurl"));
        yzjCompany.setKeyFile(data.getString("keyfile"));
        yzjCompany.setYzjWeb(data.getString("yzjweb"));
        yzjCompany.setYzjOrg(data.getString("yzjorgno"));
        return yzjCompany;
    }

    /**
     * Field list shared by createDC2Dyn and getDataBasesByIds; createDataBaseByDyn reads exactly
     * these columns, so a column it starts reading must also be added here.
     */
    private static String getDbSourceColumns()
    {
        return "datacenterid,dbsource,dbinstance,dbname,dbid,db_split,readonly,bluegreen,loadfactor,archivedb";
    }

    /**
     * Columns used both to read the Yzj row and to load the row that saveYZJInfo updates;
     * modifydate is selected so the save can overwrite it.
     */
    private static String getYzjCompanyColumns()
    {
        return "tenantid,datacenterid,companyname,eid,yzjurl,yzjweb,yzjorgno,modifydate,keyfile";
    }

    /**
     * 保存数据中心
     *
     * @param dc
     * @param tenantId
     */
    public static void saveDataCenter(DataCenter dc, long tenantId) {
        // A null model is ignored; otherwise the tenantId argument replaces whatever tenant the
        // model carried.
        if (null == dc) {
            return;
        }
        dc.setTenantId(tenantId);
        DynamicObject data = null;
        // An existing id loads the stored row for update; a null id, or an id with no stored row,
        // falls through to a new row stamped with the tenant and createtime.
        if (Objects.nonNull(dc.getCenterId())) {
            data = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity",
                    EntityUtils.getAllFieldStr( DatacenterEntity.class ), new QFilter[] { new QFilter("id", "=", dc.getCenterId()) });
        }
        if (null == data) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
            data.set("tenantid", tenantId);
            data.set("createtime", new Date());
        }
        data.set("name", dc.getDcName());
        data.set("number", dc.getCode());
        data.set("adminphone", dc.getAdminPhone());
        data.set("adminemail", dc.getAdminEmail());
        data.set("userphone", dc.getUserPhone());
        data.set("outsystemflag", dc.getOutSystemFlag());
        data.set("version", dc.getVersion());
        data.set("dbrule", dc.getDbRule());
        data.set("logintype", dc.getLoginType());
        data.set("ssoplugin", dc.getSsoPlugin());
        data.set("isdefault", CommonUtils.getBooleanValue(dc.isDefault()));
        data.set("dbreadonly", CommonUtils.getBooleanValue(dc.isDbReadOnly()));
        data.set("isdtsenable", CommonUtils.getBooleanValue(dc.isDtsEnable()));
        data.set("enable", CommonUtils.getBooleanValue(dc.isEnable()));
        // dbstatus and status are set to "C" on every save, new or existing, whatever the model
        // holds.
        data.set("dbstatus", "C");
        data.set("status", "C");
        data.set("issynchorized", CommonUtils.getBooleanValue(dc.isSynchronize()));
        data.set("dcdomain", dc.getDcDomain());
        data.set("eslogids", dc.getEsLogIds());
        data.set("iseslogenable", CommonUtils.getBooleanValue(dc.isEsLogEnable()));
        data.set("olapids", dc.getOlapIds());
        data.set("olapbudget", dc.getOlapBudget());
        data.set("eslogarchiveinfo", dc.getEsLogArchiveInfo());
        data.set("escluster", dc.getEsCluster());
        data.set("hasynchronized", CommonUtils.getBooleanValue(dc.isHasSynchronize()));
        data.set("modifytime", new Date());
        // Saving assigns the id of a new row, which the audit call and the following steps read
        // back from data.
        SaveServiceHelper.save( new DynamicObject[] { data } );
		// Writes an audit entry for the saved row against its tenant: the callback loads the
		// tenant from cache and fills the business object number, display name, bill id and bill
		// number, and monitorFields is passed as the list of monitored columns.
		MCAduitLog.customOp(new DynamicObject[]{data}, false, true, null, auditLogInfo -> {
            DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache(tenantId, "mc_tenants");
			String bizNumber = tenant.getDataEntityType().getName();
			MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
			auditLogInfo.setBizobjnumber(bizNumber);
			auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
			auditLogInfo.setModifybillid(String.valueOf(tenant.getPkValue()));
			auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(tenant));
			return auditLogInfo;
		}, monitorFields);
        // The id is copied back before the child rows are written, because saveYZJInfo and
        // saveDBInfo key their rows by dc.getCenterId(); for a new center it would otherwise still
        // be null.
        dc.setCenterId(data.getLong("id"));
        saveYZJInfo(dc);
        saveDBInfo(dc);
        // The tenant's other centers are touched only when this center is marked default.
        if (!dc.isDefault()) {
            return;
        }
        // Reloads every center of the tenant, the saved one included, and sets isdefault true only
        // for the matching id, so at most one default remains; for centers 1, 2 and 3 with 2 saved
        // as default, only 2 stays flagged.
        DynamicObject[] dcs = BusinessDataServiceHelper.load("mc_datacenter_entity", "id,isdefault",
                new QFilter[] { new QFilter("tenantid", "=", dc.getTenantId()) });
        for (DynamicObject d : dcs) {
            long dcId = d.getLong("id");
            d.set("isdefault", CommonUtils.getBooleanValue(dc.getCenterId().equals(dcId) && dc.isDefault()));
        }
        SaveServiceHelper.update( dcs );
    }

    /**
     * Replaces rather than merges: all database rows of the center are deleted first, then one row
     * per DataBase is saved with its own save call, so a null list leaves the center with no
     * database rows.
     */
    private static void saveDBInfo(DataCenter dc) {
        if (Objects.isNull(dc)) {
            return;
        }
        DeleteServiceHelper.delete("mc_datacenter_db_entity",
                new QFilter[] { new QFilter("datacenterid", "=", dc.getCenterId()) });
        List<DataBase> dbList = dc.getDataBaseList();
        if (Objects.isNull(dbList)) {
            return;
        }
        for (DataBase db : dbList) {
            DynamicObject src = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_entity");
            src.set("datacenterid", dc.getCenterId());
            src.set("dbsource", db.getDbId());
            src.set("dbinstance", db.getDbinstance());
            src.set("dbname", db.getDbName());
            src.set("loadfactor", db.getLoadfactor());
            src.set("defaultproperties", db.getDefaultproperties());
            src.set("dbid", CommonUtils.getStringFormIDList(db.getIds()));
            src.set("readonly", db.isReadOnly());
            // Split ids are joined with commas, so [3, 7] becomes "3,7", the text
            // createDataBaseByDyn reads back through Tools.getPKLongList; getSplitList must not be
            // null here.
            String dbSplit = db.getSplitList().stream().map(String::valueOf).collect(Collectors.joining(","));
            src.set("db_split", dbSplit);
            src.set("bluegreen", db.isBlueGreen());
            src.set("archivedb", db.isArchiveDb());
            SaveServiceHelper.save(new DynamicObject[] { src });
        }
    }

    private static void saveYZJInfo(DataCenter dc)
    {
        if (Objects.isNull(dc)) {
            return;
        }
        // Updates the center's Yzj row or creates one bound to its tenant and center; a null
        // YzjCompany still saves the row with only modifydate changed, so every center saved
        // through saveDataCenter ends with a Yzj row.
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_yzjcompany_entity", getYzjCompanyColumns(), new QFilter[] {
                new QFilter("datacenterid", "=", dc.getCenterId()) });
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_yzjcompany_entity");
            data.set("tenantid", dc.getTenantId());
            data.set("datacenterid", dc.getCenterId());
        }
        YzjCompany yzjCompany = dc.getYzjCompany();
        if (yzjCompany != null)
        {
            data.set("companyname", yzjCompany.getCompanyName());
            data.set("eid", yzjCompany.getEid());
            data.set("keyfile", yzjCompany.getKeyFile());
            data.set("yzjurl", yzjCompany.getYzjurl());
            data.set("yzjweb", yzjCompany.getYzjWeb());
            data.set("yzjorgno", yzjCompany.getYzjOrg());
        }
        data.set("modifydate", new Date());
        SaveServiceHelper.save( new DynamicObject[] { data } );
    }

    public static boolean hasSynchronized(long id)
    {
        // An unknown id reads as not synchronized.
        DynamicObject data = QueryServiceHelper.queryOne("mc_datacenter_entity", "hasynchronized",
                new QFilter[] { new QFilter("id", "=", id) });
        if (Objects.isNull(data)) {
            return false;
        }
        return data.getBoolean("hasynchronized");
    }

    public static void updateHasSynchronized(long dcId, String hasSynchronized)
    {
        // The given string is stored as-is in hasynchronized; nothing happens when the id has no
        // row.
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "hasynchronized",
                new QFilter[] { new QFilter("id", "=", dcId) });
        if (Objects.nonNull(data))
        {
            data.set("hasynchronized", hasSynchronized);
            SaveServiceHelper.save( new DynamicObject[] { data } );
        }
    }

    /**
     * 获取集群下启用的数据中心id列表
     * @param clusterId 环境id
     * @return 数据中心列表
     */
    public static List<Long> getEnableDCIDByClusterID(Long clusterId){
        // Resolves the cluster's tenants first and returns an empty list without querying when
        // there are none.
        List<Long> tenantIds = TenantService.getTenantIDByClusterID(clusterId);
        List<Long> ids = new ArrayList<>(50);
        if (tenantIds.isEmpty()) return ids;
        // enable is matched as Boolean true or the string "true", so either stored form is found.
        DynamicObjectCollection col = QueryServiceHelper.query("mc_datacenter_entity", "id",
                new QFilter[]{new QFilter("tenantid", "in", tenantIds),
                        new QFilter("enable", "=", Boolean.TRUE)
                                .or(new QFilter("enable", "=", Boolean.TRUE.toString()))}); // 先查找启用的数据中心
        if (!col.isEmpty()){
            col.forEach(obj -> ids.add(obj.getLong("id")));
        }
        return ids;
    }

    /**
     * 获取环境下 租户下启用的数据中心
     * @param clusterId
     * @return
     */
    public static List<DataCenter> getEnableDCByClusterID(Long clusterId){
        // The enabled ids are joined into a comma string, for example [5, 9] gives "5,9," and the
        // trailing comma is cut to "5,9", which getDataCenters splits back; the empty case returns
        // first, so the substring never runs on an empty builder.
        List<Long> enableDCIDs = getEnableDCIDByClusterID(clusterId);
        List<DataCenter> dataCenters = new ArrayList<>(50);
        if (enableDCIDs.isEmpty()) {
            return dataCenters;
        }
        StringBuilder sb = new StringBuilder();
        for (Long dcIds : enableDCIDs) {
            sb.append(dcIds).append(',');
        }
        return getDataCenters(clusterId, sb.toString().substring(0, sb.toString().length() - 1), true);
    }

    /**
     * 获取环境下全部数据中心的版本
     * @param clusterId 环境id
     * @param number 产品
     * @return 版本
     */
    public static Map<Long, String> getDCVersion(Long clusterId, String number){
        // Delegates with needDefault true, so missing versions are filled with the fallback
        // literal.
        return getDCVersion(clusterId, number, true);
    }

    /**
     * 获取环境下全部数据中心的版本
     * @param clusterId 环境id
     * @param number 产品
     * @return 版本
     */
    public static Map<Long, String> getDCVersion(Long clusterId, String number, boolean needDefault){
        List<Long> dcIds = getEnableDCIDByClusterID(clusterId);
        HashMap<Long, String> res = new HashMap<>(16);
        // With needDefault the fallback is "3.0.000", otherwise the empty string; it is used both
        // for rows whose version is null and for enabled centers that have no version row for the
        // product.
        String defaultVer = needDefault ? "3.0.000" : StringUtils.getEmpty();
        if (dcIds.isEmpty()){
            return res;
        }
        // Only enabled centers of the cluster are queried; if several rows share a center id, the
        // later one in the collection wins because put overwrites.
        DynamicObjectCollection col = QueryServiceHelper.query("mc_datacenter_versions", "version,datacenterid", new QFilter[]{
                new QFilter("productnumber", "=", number),
                new QFilter("datacenterid", "in", dcIds)});
        col.forEach(obj -> {
            String s = res.put(obj.getLong("datacenterid"), Optional.ofNullable(obj.getString("version")).orElse(defaultVer));
        });

        // For example, with enabled centers 1 and 2 and a version row "X" only for 1, the result
        // is {1: X, 2: fallback}.
        for (Long dcId : dcIds) {
            if (!res.containsKey(dcId)){
                res.put(dcId, defaultVer);
            }
        }
        return res;
    }

    /**
     * 根据dc ID 获取dc name
     *
     * @param dcIds 数据中心
     * @return 数据中心name
     */
    public static List<String> getDCNames(List<Long> dcIds){
        // Names come out in query order with no link back to their ids; getDCNameMap keeps that
        // mapping.
        DynamicObjectCollection dcs = get(dcIds);
        if (dcs.isEmpty()){
            return new ArrayList<>();
        }
        return dcs.stream().map(dc -> dc.getString("name")).collect(Collectors.toList());
    }

    public static Map<Long, String> getDCNameMap(List<Long> dcIds){
        // Same id filter as get, but reads only id and name and keys each name by its id.
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id,name", new QFilter[]{new QFilter("id", "in", dcIds)});
        Map<Long, String> rs = new HashMap<>();
        if (dcs.isEmpty()){
            return rs;
        }
        for (DynamicObject dc : dcs) {
            rs.put(dc.getLong("id"), dc.getString("name"));
        }
        return rs;
    }

    public static String getDCName(Long dcId){
        // An unknown id yields the empty string rather than null.
        DynamicObject obj = QueryServiceHelper.queryOne("mc_datacenter_entity", "id,name", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.nonNull(obj)){
            return obj.getString("name");
        }
        return StringUtils.getEmpty();
    }

    /**
     * 通过环境ID 数据中心IDs(逗号分隔) 获取数据中心信息列表
     * @param envId 环境 id
     * @param dcIdStr 数据中心IDs (逗号分隔)
     * @param enableOnly TRUE: 启用的数据中心
     * @return
     */
    public static List<DataCenter> getDataCenters(Long envId, String dcIdStr, boolean enableOnly) {
        List<DataCenter> res = new ArrayList<>(16);
        // A null environment returns an empty list.
        if (envId == null) {
            return res;
        }
        // A green cluster is swapped for its blue cluster id before the tenants are looked up, so
        // tenants are always resolved from the blue id.
        boolean currentGreen = BGUtils.isCurrentGreen(envId);
        if (currentGreen){
            // 如果为绿区环境先更改为蓝区
            envId = BGUtils.getBlueClusterId(envId);
        }
        List<Long> tenantIds = TenantService.getTenantIDByClusterID(envId);
        if (tenantIds.isEmpty()) {
            return res;
        }

        ArrayList<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("tenantid", "in", tenantIds));
        // A non-empty dcIdStr narrows the result to those ids; each piece goes through
        // Long.valueOf, so the ids must be comma-separated with no spaces, and a blank or
        // non-numeric piece throws NumberFormatException.
        if (StringUtils.isNotEmpty(dcIdStr)) {
            String[] dcIdArr = dcIdStr.split(",");
            List<Long> dcIds = new ArrayList<>(dcIdArr.length);
            for (String s : dcIdArr) {
                dcIds.add(Long.valueOf(s));
            }
            qFilters.add(new QFilter("id", "in", dcIds));
        }
        if (enableOnly) {
            qFilters.add(new QFilter("enable", "=", Boolean.TRUE)
                    .or(new QFilter("enable", "=", Boolean.TRUE.toString())));
        }
        // Only these columns are loaded, so the returned models carry no Yzj, database or contact
        // details, unlike those built by createDC2Dyn.
        String selectProperties = "id,name,number,version,dbstatus,isdefault,tenantid,ssoplugin,enable,logintype";
        DynamicObject[] data = BusinessDataServiceHelper.load("mc_datacenter_entity", selectProperties, qFilters.toArray(new QFilter[0]));
        if (data == null || data.length == 0) {
            return res;
        }
        for (DynamicObject d : data) {
            DataCenter dataCenter = new DataCenter();
            dataCenter.setCenterId(d.getLong("id"));
            dataCenter.setDcName(d.getString("name"));
            dataCenter.setCode(d.getString("number"));
            dataCenter.setVersion(d.getString("version"));
            dataCenter.setEnable(d.getBoolean("enable"));
            dataCenter.setDefault(d.getBoolean("isdefault"));
            dataCenter.setTenantId(d.getLong("tenantid"));
            dataCenter.setSsoPlugin(d.getString("ssoplugin"));
            dataCenter.setLoginType( d.getString("logintype"));
            // Fills the per-product version and display name maps from the current version
            // records, one lookup per center; the display name falls back to the version through
            // displayNameWrapper.
            DynamicObjectCollection currentVersions = VersionRecordService.getCurrentVersions(dataCenter.getCenterId());
            if (CollectionUtils.isNotEmpty(currentVersions)){
                currentVersions.forEach(v -> {
                    dataCenter.getVersions().put(v.getString("productnumber"), v.getString("version"));
                    dataCenter.getDisplayName().put(v.getString("productnumber"), displayNameWrapper.getDisplayName(v));
                });
            }
            res.add(dataCenter);
        }
        return res;
    }


    /**
     * 将数据中心IDs(逗号分隔) 按租户编码分组
     * @param dcIds 数据中心IDs (逗号分隔)
     * @return 租户编码对应的数据中心id集合
     */
    public static Map<String, Set<Long>> sortDCIds(String dcIds){
        // Groups ids by tenant number: "1,2,3", where 1 and 3 belong to tenant A and 2 to tenant
        // B, gives {A: [1, 3], B: [2]}. Ids without a row are absent, a null dcIds throws, and the
        // tenant number is looked up once per row.
        Map<String, Set<Long>> res = new HashMap<>(16);
        String[] dcIdsArr = dcIds.split(",");
        List<Long> list = new ArrayList<>(dcIdsArr.length);
        for (String s : dcIdsArr) {
            list.add(Long.valueOf(s));
        }
        DynamicObjectCollection col = QueryServiceHelper.query("mc_datacenter_entity", "id,tenantid", new QFilter[]{
                new QFilter("id", "in", list)});

        for (DynamicObject object : col) {
            long tenantId = object.getLong("tenantid");
            String tenantNum = TenantService.getTenantNumByTenantId(tenantId);
            long dcId = object.getLong("id");
            if (Objects.isNull(res.get(tenantNum))){
                res.put(tenantNum, new HashSet<>());
            }
            res.get(tenantNum).add(dcId);
        }

        return res;
    }

    /**
     * 获取租户的默认数据中心
     * @param tenantId 租户id
     * @return 默认的数据中心
     */
    public static DynamicObject getDefaultDataCenter(String tenantId){
        // The tenant id is passed as a string; the row must have isdefault "1", and saveDataCenter
        // keeps at most one such row per tenant.
        return QueryServiceHelper.queryOne("mc_datacenter_entity", "id,number,name", new QFilter[]{new QFilter("tenantid", "=",tenantId),
                new QFilter("isdefault", "=","1")});
    }

    /**
     * 获取数据中心所属租户的编码
     * @param dcId 数据中心id
     * @return
     */
    public static String getTenantNumByDCId(Long dcId){
        // tenantid is read as a string and parsed back to a long for the tenant lookup; an unknown
        // center gives the empty string.
        DynamicObject query = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.nonNull(query)){
            String tenantId = query.getString("tenantid");
            return TenantService.getTenantNumByTenantId(Long.parseLong(tenantId));
        }
        return "";
    }

    /**
     * 判断是否数据中心相关的分库分表是否都已创建
     *
     * @param dbList 分库分表信息
     * @return true
     */
    public static boolean completedDBCrate(List<DataBase> dbList) throws KDException {
        // An entry whose connection is not found is skipped and counts as complete. Otherwise its
        // database instance must exist and each route key in getIds needs a table, and the first
        // missing one returns false. An empty list returns true.
        for (DataBase db : dbList) {
            DynamicObject connection = DbConnectionService.getDbConnection(db.getDbId());
            if (Objects.isNull(connection)) {
                continue;
            }
            SqlHelper sqlHelper = new SqlHelper(connection);
            if (!sqlHelper.dbExists(db.getDbinstance())) {
                return false;
            }
            for (String dbKey : db.getIds()) {
                if (!sqlHelper.tbExists(db.getDbinstance(), dbKey)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A routeKey narrows the result to rows whose dbid contains it: the format "%%%s%%" turns "fi"
     * into "%fi%", so any substring match counts. No matching row throws KDException with code 626
     * instead of returning an empty list.
     */
    public static List<DataBase> getDataBasesByIds(List<Long> dcIds, String routeKey) throws KDException {
        List<DataBase> dbList = new ArrayList<>(10);
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("datacenterid", "in", dcIds));
        if (StringUtils.isNotEmpty(routeKey)){
            filters.add(new QFilter("dbid", "like", String.format("%%%s%%", routeKey)));
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mc_datacenter_db_entity", getDbSourceColumns(), filters.toArray(new QFilter[0]));
        if (Objects.isNull(dynamicObjects) || dynamicObjects.length == 0) {
            throw new KDException(new ErrorCode(String.valueOf(626), "未查到相关的分库信息"));
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            dbList.add(createDataBaseByDyn(dynamicObject));
        }
        return dbList;
    }

    /**
     * 获取环境下所有租户的数据中心 id-name
     * @param clusterId 环境id
     * @return id-name
     */
    public static Map<Long, String> getIdNameMap(Long clusterId){
        // Loads centers tenant by tenant, one query per tenant of the cluster, merging the maps;
        // getDcIdNameMap reaches centers through one joined query instead.
        Map<Long, String> res = new HashMap<>();
        Map<Long, String> tenantNum = TenantService.getTenantNum(clusterId);
        for (Map.Entry<Long, String> entry : tenantNum.entrySet()) {
            Map<Long, String> idNameMap = getIdNameMapByTenantId(entry.getKey());
            res.putAll(idNameMap);
        }
        return res;
    }

    /**
     * 获取环境下数据中心Id对应数据中心名称的map
     * @param clusterId 环境id
     * @return 数据中心Id对应数据中心名称的map
     */
    public static Map<Long, String> getDcIdNameMap(long clusterId) {
        Map<Long, String> map = new HashMap<>();

        String selectFields = String.join(",", "id", "name");
        // Joins each center's tenantid to mc_tenants.id and filters on that tenant's cluster, so
        // the map comes from one dataset, which the try-with-resources closes.
        QFilter filter = new QFilter("mc_tenants.cluster", "=", clusterId);
        QFilter qFilter = QFilter.join("tenantid", "mc_tenants.id");
        QFilter[] filters = {filter, qFilter};
        try (DataSet data = QueryServiceHelper.queryDataSet("GetDcIdNameMap", "mc_datacenter_entity", selectFields, filters, null)) {
            if (data != null && !data.isEmpty()) {
                for (Row datum : data) {
                    map.put(datum.getLong("id"), datum.getString("name"));
                }
            }
        }
        return map;
    }

    public static Map<Long, String> getIdNameMapByTenantId(long tenantId) {
        Map<Long, String> res = new HashMap<>();
        // Disabled centers are included; no rows gives an empty map.
        DynamicObject[] load = BusinessDataServiceHelper.load("mc_datacenter_entity", "id,name", new QFilter[]{new QFilter("tenantid", "=", tenantId)});
        if (ArrayUtils.isNotEmpty(load)) {
            for (DynamicObject object : load) {
                res.put(object.getLong("id"), object.getString("name"));
            }
        }
        return res;
    }

    /**
     * 根据dc中文名称获取dc id
     * @param dcName
     * @return
     */
    public static long getDCId(String dcName) {
        // Looks the center up by name, not by number; a missing name throws KDException with code
        // 619.
        DynamicObject object = QueryServiceHelper.queryOne("mc_datacenter_entity", "id", new QFilter[]{new QFilter("name", "=", dcName)});
        if (Objects.isNull(object)){
            throw new KDException(new ErrorCode(String.valueOf(619), "无此数据中心信息。"));
        }
        return object.getLong("id");
    }

    /**
     * 根据数据中心id 反查环境id
     * @param dcId 数据中心id
     * @return 环境id
     */
    public static Long getCluster(long dcId){
        // Goes from center to tenant to cluster; an unknown center yields null, hence the boxed
        // Long return.
        DynamicObject obj = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.nonNull(obj)){
            long tenantId = obj.getLong("tenantid");
            return TenantService.getClusterId(tenantId);
        }
        return null;
    }

    /**
     * 根据租户id获取启用的数据中心
     * @param tenantId 租户id
     * @return DC ids
     */
    public static List<Long> getDataCenterIds(long tenantId){
        // Only enabled centers, matched on enable "1"; an empty result gives an empty list.
        DynamicObjectCollection ids = QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[]{
                new QFilter("tenantid", "=", tenantId),
                new QFilter("enable", "=", "1")});
        return ids.stream().map(id -> id.getLong("id")).collect(Collectors.toList());
    }

    public static DynamicObjectCollection getDataCenterBaseInfo(long tenantId)
    {
        // Same enabled filter as getDataCenterIds, but returns id, number and name rows.
        return QueryServiceHelper.query("mc_datacenter_entity", "id,number,name",new QFilter[] { new QFilter("tenantid", "=", tenantId),
                new QFilter("enable", "=", "1") });
    }

    /**
     * 获取数据中心基础信息
     * @param dcId dc id
     * @return 获取数据中心基础信息
     */
    public static DynamicObject getBaseInfo(long dcId){
        // Single-row lookup by id, reading the same four columns as the overload below.
        return QueryServiceHelper.queryOne("mc_datacenter_entity", "id,number,name,tenantid", new QFilter[]{
                new QFilter("id", "=", dcId)});
    }

    public static DynamicObjectCollection getBaseInfo(QFilter[] filters) {
        return QueryServiceHelper.query("mc_datacenter_entity", "id,number,name,tenantid", filters);
    }

    /**
     * 数据中心是否为启用状态
     * @param id 数据中心id
     * @return TRUE: 启用
     */
    public static boolean getDataCenterEnable(long id){
        // An unknown id reads as disabled.
        DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "id,enable", new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.isNull(dc)){
            return false;
        }
        return dc.getBoolean("enable");
    }

    /**
     * 获取将数据中心放到租户作用域下
     * @param dcIds 数据中心ids
     * @return 租户编码对应数据中心名称列表的JSON
     */
    public static String getDataCenterNameWithTenantPrefix(List<String> dcIds){
        // Names are grouped by tenant id first and each tenant id is turned into its number
        // afterwards, so the tenant lookup runs once per tenant rather than once per center; the
        // result looks like {"t1": ["A", "B"]}, and no match returns the empty string, not "{}".
        Map<Long, List<String>> groupMap = new HashMap<>();

        String selectFields = "tenantid,name";
        DynamicObjectCollection collection = QueryServiceHelper.query("mc_datacenter_entity", selectFields, new QFilter[]{
                new QFilter("id", "in", dcIds)});

        if (collection == null || collection.isEmpty()){
            return StringUtils.getEmpty();
        }

        for (DynamicObject object : collection) {
            long tenantId = object.getLong("tenantid");
            // putIfAbsent keeps the first list for each tenant, so names build up in query order.
            groupMap.putIfAbsent(tenantId, new LinkedList<>());
            List<String> list = groupMap.get(tenantId);
            list.add(object.getString("name"));
        }
        Map<String, List<String>> res = new HashMap<>(groupMap.size());
        for (Map.Entry<Long, List<String>> entry : groupMap.entrySet()) {
            Long tenantId = entry.getKey();
            String tenantNum = TenantService.getTenantNumByTenantId(tenantId);
            res.put(tenantNum, entry.getValue());
        }

        return JSONObject.toJSONString(res);
    }

    /**
     * 删除数据中心数据 此方法只操作数据中心数据
     *
     * @param centerId 数据中心id
     * @return 错误信息，成功时为空
     */
    public static String deleteDBDataCenterById(Long centerId) {
        // A new transaction makes the four deletes commit or roll back together, apart from any
        // caller transaction; child rows go first and the main row last. Success returns the empty
        // string, and failure marks rollback, logs and returns the exception message.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 删除数据中心下数据
                DeleteServiceHelper.delete("mc_datacenter_db_entity", new QFilter[]{new QFilter("datacenterid", "=", centerId)});
                DeleteServiceHelper.delete("mc_yzjcompany_entity", new QFilter[]{new QFilter("datacenterid", "=", centerId)});
                DeleteServiceHelper.delete("mc_datacenter_versions", new QFilter[]{new QFilter("datacenterid", "=", centerId)});
                DeleteServiceHelper.delete("mc_datacenter_entity", new QFilter[]{new QFilter("id", "=", centerId)});
                Tools.addLog("mc_tenants", "删除数据中心", String.format("删除数据中心[%s]成功。", centerId));
            } catch (Exception e) {
                // A failure of markRollback is only logged, so the method still returns the
                // original error message.
                try {
                    h.markRollback();
                } catch (Exception ex) {
                    LOGGER.error(e.getMessage());
                }
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                Tools.addLog("mc_tenants", "删除数据中心", String.format("删除数据中心%s失败。", centerId));
                return e.getMessage();
            }
        }
        return "";
    }

    /**
     * 根据数据中心IDs获取升级列表数据
     * @param dcIds 数据中心ids
     * @param isBgUpgrade 是否蓝绿升级 TRUE 是
     * @return 升级列表数据
     */
    public static List<UpgradeDcInfo> getUpgradeDcInfo(String dcIds, boolean isBgUpgrade){
        // Empty input returns an empty list without a query.
        if (StringUtils.isEmpty(dcIds)){
            return new ArrayList<>(0);
        }

        StringBuilder sql = new StringBuilder();
        // With distinct and the inner joins, a center appears only when its tenant, environment
        // and a matching config row all exist; fname comes from the zh_CN row of the localized
        // table.
        sql.append(" select distinct t1.fid, t2.fname, t3.fnumber as ftenant, t5.fvalue_tag as furl from t_mc_datacenter t1 ");
        sql.append(" inner join t_mc_datacenter_l t2 on t2.fid = t1.fid and t2.flocaleid = 'zh_CN' ");
        sql.append(" inner join t_mc_tenants t3 on t3.fid = t1.ftenantid ");
        sql.append(" inner join t_mc_environment t4 on t4.fid = t3.fclusterid ");
        // Blue-green upgrades join the config row of the environment's green cluster
        // (fgreencluster); other upgrades join the environment's own id.
        if (isBgUpgrade){
            sql.append(" inner join t_mc_conf t5 on t5.fid = t4.fgreencluster and t5.fconfproperty = 612950655291622402 ");
        } else {
            sql.append(" inner join t_mc_conf t5 on t5.fid = t4.fid and t5.fconfproperty = 612950655291622402 ");
        }
        // 只允许数字id拼入SQL
        String safeDcIds = Arrays.stream(dcIds.split(",")).map(String::trim).map(Long::valueOf)
                .map(String::valueOf).collect(Collectors.joining(","));
        // Each id has been parsed to a long and printed again, so the IN list holds only digits
        // and commas: " 5, 9" becomes "5,9", and a non-numeric piece throws NumberFormatException
        // before any SQL runs.
        sql.append(String.format("where t1.fid in (%s) ", safeDcIds));
        try (DataSet data = DB.queryDataSet("getUpgradeDCInfo", DBRoute.base, sql.toString())) {
            if (data == null || data.isEmpty()) {
                return new ArrayList<>(0);
            }
            List<UpgradeDcInfo> dcInfoList = new ArrayList<>();
            for (Row datum : data) {
                UpgradeDcInfo dcInfo = new UpgradeDcInfo();
                dcInfo.setId(datum.getString("fid"));
                dcInfo.setName(datum.getString("fname"));
                String tenant = datum.getString("ftenant");
                dcInfo.setTenant(tenant);
                // The config value is a template in which {tenantCode} is replaced by the tenant
                // number before CommonUtils.getStringToHtml; a null furl would throw at this
                // replace.
                String url = CommonUtils.getStringToHtml(datum.getString("furl").replace("{tenantCode}", tenant));
                dcInfo.setServiceUrl(url);
                dcInfoList.add(dcInfo);
            }
            return dcInfoList;
        }

    }

    /**
     * 修改数据中心下的租户
     * @param dcId 数据中心id
     * @param targetTenantId 目标租户 id
     */
    public static void updateTenantId(long dcId, long targetTenantId){
        // Moves only the main row; the Yzj row keeps the tenantid it was saved with. An unknown id
        // does nothing.
        DynamicObject dc = BusinessDataServiceHelper
                .loadSingle( "mc_datacenter_entity","id,tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
        if (Objects.isNull(dc)){
            return;
        }
        dc.set("tenantid", targetTenantId);
        SaveServiceHelper.save( new DynamicObject[]{dc});
    }

	/**
	 * Columns passed to the audit log in saveDataCenter: every field that method writes except
	 * createtime and modifytime. The declaration after its use in a method is valid because static
	 * fields are initialised when the class loads.
	 */
	private static final String[] monitorFields = { "tenantid", "name", "number", "adminphone", "adminemail",
			"userphone", "outsystemflag", "version", "dbrule", "logintype", "ssoplugin", "isdefault", "dbreadonly",
			"isdtsenable", "enable", "dbstatus", "status", "issynchorized", "dcdomain", "eslogids", "iseslogenable",
			"olapids", "olapbudget", "eslogarchiveinfo", "escluster", "hasynchronized" };
}
