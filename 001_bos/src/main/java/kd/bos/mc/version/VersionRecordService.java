/*
 * Records product version changes for data centers in two entities: each upgrade appends a history
 * row to mc_version_record_entity, then creates or overwrites the one current row per data center
 * and product in mc_datacenter_versions. The single-product path takes a ProductInfo. The gray
 * path wraps a gray-release DynamicObject in VersionInfo and applies the same two steps to a list
 * of data center ids. First versions go through a raw SQL batch that inserts only when the tenant
 * and product have no row yet. The read methods query mc_datacenter_versions and reshape rows into
 * maps, collections or one version string.
 */
package kd.bos.mc.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.entity.DatacenterVersionsEntity;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

/**
 * 产品版本更新服务
 *
 */
public class VersionRecordService {

    private static final Logger log = LoggerBuilder.gotLogger(VersionRecordService.class);

    /**
     * Only static methods are offered; the private constructor prevents instances.
     */
    private VersionRecordService() {
    }


    /**
     * 如果产品发生了变化，则保存升级数据
     *
     * @param datacenterId 数据中心id
     * @param productInfo  产品信息
     */
    public static void saveVersion(long datacenterId, ProductInfo productInfo) {
        // History is appended first, then the current row is created or overwritten; each step
        // issues its own save.
        saveHistoryVersion(datacenterId, productInfo);
        updateCurrentVersion(datacenterId, productInfo);
    }

    /**
     * 保存第一次版本信息
     */
    public static void saveFirstVersion(List<Object[]> params) {
        try {
            // Each params array needs nine values: the seven insert columns in order, then the
            // tenant id and product number again for the NOT EXISTS check, e.g. {id, tenant,
            // prodNum, name, ver, time, display, tenant, prodNum}; a tenant and product that
            // already have a row are skipped, so only the first recorded version is kept.
            String sql = "INSERT INTO T_MC_UPGRADEFIRSTRECORD(FID,FTENANTID,FPRODUCTNUMBER,FPRODUCTNAME,FVERSION,FUPDATETIME,FDISPLAYNAME) SELECT ?,?,?,?,?,?,? WHERE NOT EXISTS (SELECT FID FROM T_MC_UPGRADEFIRSTRECORD WHERE FTENANTID = ? AND FPRODUCTNUMBER = ?)";
            DB.executeBatch(DBRoute.base, sql, params);
        } catch (Exception ex) {
            // The exception is logged with its message only and not rethrown, so callers cannot
            // tell whether the batch was stored.
            log.error("租户第一次升级版本信息保存失败，原因：" + ex.getMessage());
        }
    }

    private static void saveVersionBatch(List<Long> datacenterIds, VersionInfo versionInfo) {
        saveHistoryVersionBatch(datacenterIds, versionInfo);
        updateCurrentVersionBatch(datacenterIds, versionInfo);
    }

    /**
     * Handles many data centers at once: ids that already have a row for the product get that row
     * updated, ids without one go through genVersionSaveObj, and the combined list is passed to
     * one save call.
     */
    private static void updateCurrentVersionBatch(List<Long> datacenterIds, VersionInfo versionInfo) {
        List<DynamicObject> saveObj = new ArrayList<>();
        DynamicObject[] currVer = listLoadCurrentVersion(datacenterIds, versionInfo.getProdNum());

        // newIds are the requested ids with no loaded row, for example ids [1,2,3] with rows for 1
        // and 3 give [2].
        List<Long> newIds = filterNewDatacenterIds(datacenterIds, currVer);
        if (!newIds.isEmpty()) {
            saveObj.addAll(genVersionSaveObj(newIds, versionInfo));
        }
        saveObj.addAll(updateVersionObj(currVer, versionInfo));

        SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
    }

    /**
     * Mutates the loaded rows in place, stamping the current time and the gray version into
     * version and displayname, and returns them as a fixed-size list view over the same array.
     */
    private static List<DynamicObject> updateVersionObj(DynamicObject[] currVer, VersionInfo versionInfo) {
        for (DynamicObject version : currVer) {
            version.set("executetime", new Date());
            version.set("version", versionInfo.getProdVer());
            version.set("displayname", versionInfo.getProdVer());
        }
        return Arrays.asList(currVer);
    }

    /**
     * The returned list stays empty: each new row, keyed by data center id and product number, is
     * saved right here with one save call per id.
     */
    private static List<DynamicObject> genVersionSaveObj(List<Long> datacenterIds, VersionInfo versionInfo) {
        List<DynamicObject> res = new ArrayList<>();
        for (Long datacenterId : datacenterIds) {
            DynamicObject version = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_versions");
            version.set("datacenterid", datacenterId);
            version.set("productnumber", versionInfo.getProdNum());
            version.set("productname", versionInfo.getProdName());
            version.set("displayname", versionInfo.getProdVer());
            version.set("executetime", new Date());
            version.set("version", versionInfo.getProdVer());
            SaveServiceHelper.save(new DynamicObject[]{version});
        }
        return res;
    }

    /**
     * Returns a copy of the requested ids minus those found in the loaded rows, leaving the
     * caller's list untouched; removeIf drops every occurrence of an existing id, while repeats of
     * an absent id are kept.
     */
    private static List<Long> filterNewDatacenterIds(List<Long> datacenterIds, DynamicObject[] currVer) {
        List<Long> copy = new ArrayList<>(datacenterIds);
        if (copy.size() == currVer.length) {
            new ArrayList<>(0);
        }
        // Existing ids are collected into a set so each removeIf check is a hash lookup.
        Set<Long> existIds = Arrays.stream(currVer).map(o -> o.getLong("datacenterid")).collect(Collectors.toSet());
        copy.removeIf(existIds::contains);
        return copy;
    }

    private static void saveHistoryVersionBatch(List<Long> datacenterIds, VersionInfo versionInfo) {

        // One history row per data center, with displayname taken from the gray record's own
        // display name, all stored in a single save call.
        List<DynamicObject> saveObj = new ArrayList<>(datacenterIds.size());
        for (Long datacenterId : datacenterIds) {
            DynamicObject versionRecord = BusinessDataServiceHelper.newDynamicObject("mc_version_record_entity");
            // execute time
            versionRecord.set("executetime", new Date());
            versionRecord.set("productname", versionInfo.getProdName());
            versionRecord.set("productnum", versionInfo.getProdNum());
            versionRecord.set("version", versionInfo.getProdVer());
            versionRecord.set("displayname", versionInfo.getDisplayName());
            versionRecord.set("accountid", datacenterId);
            saveObj.add(versionRecord);
        }

        SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
    }


    /**
     * Entry point for gray releases: reads the gray object's prodname, prodnum, prodver and
     * displayname into VersionInfo, then writes history and current rows for every given data
     * center.
     */
    public static void grayVersionSaveAdapter(List<Long> datacenterIds, DynamicObject grayObj) {
        VersionInfo versionInfo = new VersionInfo(grayObj);
        VersionRecordService.saveVersionBatch(datacenterIds, versionInfo);
    }

    /**
     * 保存升级版本记录
     *
     * @param datacenterId 数据中心id
     * @param productInfo  产品信息
     */
    private static void saveHistoryVersion(long datacenterId, ProductInfo productInfo) {
        // Each call creates a fresh history row, so calling twice for the same version adds two
        // rows; accountid holds the data center id.
        DynamicObject versionRecord = BusinessDataServiceHelper.newDynamicObject("mc_version_record_entity");
        // execute time
        versionRecord.set("executetime", new Date());
        // isv
        versionRecord.set("isv", productInfo.getIsv());
        versionRecord.set("productname", productInfo.getName());
        versionRecord.set("productnum", productInfo.getNumber());
        versionRecord.set("version", productInfo.getVersion());
        versionRecord.set("displayname", productInfo.getDisplayName());
        versionRecord.set("starrydisplayname", productInfo.getStarryDisplayName());
        versionRecord.set("releasetime", productInfo.getReleaseTime());
        versionRecord.set("stddisplayname", productInfo.getStdDisplayName());
        versionRecord.set("formatver", productInfo.getFormatVer());
        versionRecord.set("region", productInfo.getRegionType());

        versionRecord.set("accountid", datacenterId);

        SaveServiceHelper.save(new DynamicObject[]{versionRecord});
    }


    /**
     * 更新最新的版本信息
     *
     * @param datacenterId 数据中心id
     * @param productInfo  产品信息
     */
    private static void updateCurrentVersion(long datacenterId, ProductInfo productInfo) {
        String productNumber = productInfo.getNumber();
        // datacenterid and productnumber are set only when a new row is created, so they act as
        // the row's key while every other field below is overwritten on each call.
        DynamicObject version = loadCurrentVersion(datacenterId, productNumber);
        // 查询不到版本信息，则新建版本信息
        if (Objects.isNull(version)) {
            version = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_versions");
            version.set("datacenterid", datacenterId);
            version.set("productnumber", productNumber);
        }
        version.set("productname", productInfo.getName());
        version.set("displayname", productInfo.getDisplayName());
        version.set("starrydisplayname", productInfo.getStarryDisplayName());
        version.set("releasetime", productInfo.getReleaseTime());
        version.set("isv", productInfo.getIsv());
        version.set("executetime", new Date());
        version.set("version", productInfo.getVersion());
        version.set("stddisplayname", productInfo.getStdDisplayName());
        version.set("formatver", productInfo.getFormatVer());
        version.set("region", productInfo.getRegionType());

        SaveServiceHelper.save(new DynamicObject[]{version});
    }

    /**
     * Returns the current row for a data center and product with all DatacenterVersionsEntity
     * fields loaded, or null when none exists, which updateCurrentVersion treats as a first
     * install.
     */
    public static DynamicObject loadCurrentVersion(long datacenterId, String productNumber) {
        QFilter[] qFilters = {
                new QFilter("datacenterid", "=", datacenterId)
                        .and(new QFilter("productnumber", "=", productNumber))
        };
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_versions",
                EntityUtils.getAllFieldStr(DatacenterVersionsEntity.class), qFilters);
    }

    /**
     * Loads full rows for the product across the given ids; ids without a row contribute nothing,
     * which filterNewDatacenterIds relies on to find new ids.
     */
    public static DynamicObject[] listLoadCurrentVersion(List<Long> datacenterIds, String prodNum) {
        QFilter[] qFilters = {
                new QFilter("datacenterid", "in", datacenterIds)
                        .and(new QFilter("productnumber", "=", prodNum))
        };
        return BusinessDataServiceHelper.load("mc_datacenter_versions",
                EntityUtils.getAllFieldStr(DatacenterVersionsEntity.class), qFilters);
    }

    /**
     * 获取租户当前安装产品的版本
     */
    public static DynamicObjectCollection getCurrProdVer(long dcId) {
        // Only these three properties are present in the returned rows, so callers can read
        // nothing else from them.
        String selectProps = "productnumber,version,datacenterid";
        DynamicObjectCollection query = QueryServiceHelper.query("mc_datacenter_versions"
                , selectProps, new QFilter[]{new QFilter("datacenterid", "=", dcId)}
        );
        return query;
    }

    public static Map<Long, String> listCurrentProdVersions(List<Long> datacenterIds, String prodNum) {
        QFilter[] qFilters = {
                new QFilter("datacenterid", "in", datacenterIds)
                        .and(new QFilter("productnumber", "=", prodNum))
        };

        DynamicObjectCollection query = QueryServiceHelper.query("mc_datacenter_versions"
                , "datacenterid,version", qFilters);

        // A null or empty result gives an empty mutable map rather than null.
        if (query == null || query.isEmpty()) {
            return new HashMap<>(0);
        }

        // Collectors.toMap throws IllegalStateException if two rows share a datacenterid, so this
        // relies on at most one row per data center and product.
        return query.stream()
                .collect(Collectors.toMap(o -> o.getLong("datacenterid"), o -> o.getString("version")));
    }

    public static Map<String, String> getMapCurrVersions(long dcId) {
        DynamicObjectCollection col = getCurrProdVer(dcId);
        if (CollectionUtils.isEmpty(col)) {
            return new HashMap<>(0);
        }
        // Keys are lower-cased product numbers, so lookups must lower-case too; two product
        // numbers differing only in case would collide and make toMap throw.
        return col.stream().collect(Collectors.toMap(o -> o.getString("productnumber").toLowerCase(), o -> o.getString("version")));
    }

    public static DynamicObjectCollection getCurrentVersions(long datacenterId) {
        // Newest execution time first, so index 0 is the most recently upgraded product.
        String oderExpr = "executetime DESC ";
        return QueryServiceHelper.query("mc_datacenter_versions",
                EntityUtils.getAllFieldStr(DatacenterVersionsEntity.class),
                new QFilter[]{new QFilter("datacenterid", "=", datacenterId)}, oderExpr
        );
    }


    /**
     * 获取版本号
     *
     * @param dcId     数据中心id
     * @param prodNum  产品编码
     */
    public static String getRecentVersion(long dcId, String prodNum) {
        // Sorts by the version column descending and keeps one row, so the result is the highest
        // version under the database's ordering of that column, not the latest by time.
        DynamicObjectCollection collection = QueryServiceHelper.query("mc_datacenter_versions", "version",
                new QFilter[]{
                        new QFilter("datacenterid", "=", dcId),
                        new QFilter("productnumber", "=", prodNum)
                }, "version desc", 1);

        if (collection != null && !collection.isEmpty()) {
            return collection.get(0).getString("version");
        }

        // No matching row yields StringUtils.getEmpty() instead of null.
        return StringUtils.getEmpty();
    }

    public static String getSelfDCVersion() {
        // Any failure reading the self parameters is logged with its stack trace and the method
        // falls back to "1.0".
        try {
            return SelfParamsHelper.getInstance().getVersion();
        } catch (Exception e) {
            log.error("获取MC自身版本信息异常{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return "1.0";
    }

    /**
     * Snapshot of a gray-release record taken once at construction; the batch methods read product
     * number, name, version and display name from it.
     */
    static class VersionInfo {
        private String prodNum;
        private String prodName;
        private String prodVer;
        private String displayName;
        private Date modifyTime;

        /**
         * Within this file only grayVersionSaveAdapter builds instances, from the prodname,
         * prodnum, prodver, displayname and modifytime fields.
         */
        private VersionInfo(DynamicObject grayObj) {
            this.prodName = grayObj.getString("prodname");
            this.prodNum = grayObj.getString("prodnum");
            this.prodVer = grayObj.getString("prodver");
            this.displayName = grayObj.getString("displayname");
            this.modifyTime = grayObj.getDate("modifytime");
        }

        public String getProdNum() {
            return prodNum;
        }

        public String getProdName() {
            return prodName;
        }

        public String getProdVer() {
            return prodVer;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Date getModifyTime() {
            return modifyTime;
        }
    }

}
