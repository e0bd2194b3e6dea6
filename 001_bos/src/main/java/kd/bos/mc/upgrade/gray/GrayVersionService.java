/*
 * Reads and writes mc_grayversion, where saveGrayVersion keeps one row per environment and product
 * number describing its gray state, app group, app ids and data-center ids. Most methods are
 * static and take envId explicitly; only loadRealGrayingData, loadTerminatedData and
 * loadGrayingData use the instance field. Rows are written by saveGrayVersion, which also appends
 * a history row through GrayVersionRecordService, and changed later by updateGrayState. Most reads
 * split rows into TERMINATED versus any other state, and loadRealGrayingData also consults the "*"
 * user rows kept by GrayUserService.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.entity.GrayVersionEntity;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class GrayVersionService {

    private long envId;

    public GrayVersionService(long envId) {
        this.envId = envId;
    }

    /**
     * The current row is saved before the history row, each through its own SaveServiceHelper
     * call, and both are written with state GRAYING.
     */
    public static void saveGrayVersion(long envId, long updateId, String displayDCNames, boolean allAppGray, String dcIds, ProductInfo productInfo) {
        updateGrayVersion(envId, updateId, displayDCNames, allAppGray, dcIds, productInfo);
        GrayVersionRecordService.save(envId, updateId, displayDCNames, allAppGray, dcIds, productInfo);
    }

    public static Object[] save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object});
    }


    /**
     * Upserts by envid and prodnum. createtime is set only when the row is new, while every other
     * field, state included, is overwritten on each call, so saving a terminated product again
     * puts it back to GRAYING.
     */
    private static void updateGrayVersion(long envId, long updateId, String displayDCNames, boolean allAppGray, String dcIds, ProductInfo productInfo) {
        String prodNum = productInfo.getNumber();
        DynamicObject version = loadSingle(envId, prodNum);
        if (Objects.isNull(version)) {
            version = BusinessDataServiceHelper.newDynamicObject("mc_grayversion");
            version.set("envid", envId);
            version.set("prodnum", prodNum);
            version.set("createtime", new Date());
        }
        version.set("allappgray", allAppGray);
        version.set("tenantnumbs", displayDCNames);
        version.set("dcids", dcIds);
        version.set("modifytime", new Date());
        version.set("prodname", productInfo.getName());
        version.set("prodnum", prodNum);
        version.set("prodver", productInfo.getVersion());
        version.set("displayname", productInfo.getDisplayName());
        version.set("appgroup", productInfo.getAppGroup());
        version.set("appids", productInfo.getAppIds());
        version.set("state", GrayAppUtils.GrayState.GRAYING);
        version.set("updateid", updateId);
        SaveServiceHelper.save(new DynamicObject[]{version});
    }

    /**
     * Returns false without saving when the product has no row in this environment; otherwise only
     * the state field changes.
     */
    public static boolean updateGrayState(long envId, String prodNum, GrayAppUtils.GrayState grayState) {
        DynamicObject version = loadSingle(envId, prodNum);
        if (Objects.isNull(version)) {
            return false;
        }
        version.set("state", grayState);
        SaveServiceHelper.save(new DynamicObject[]{version});
        return true;
    }

    public static DynamicObject loadSingle(long envId, String prodNum) {
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId).and(new QFilter("prodnum", "=", prodNum))
        };
        return loadSingle(qFilters);
    }

    /**
     * Loads with every field listed by GrayVersionEntity; updateGrayVersion and updateGrayState
     * treat a null result as no existing row.
     */
    public static DynamicObject loadSingle(QFilter[] qFilters) {
        return BusinessDataServiceHelper.loadSingle("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                qFilters
        );
    }

    /**
     * Rows in exactly the given state, newest modifytime first.
     */
    public static DynamicObject[] loadGrayVersion(long envId, GrayAppUtils.GrayState grayState) {
        String oderByExpr = "modifytime desc";
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId).and(new QFilter("state", "=", grayState))
        };
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                qFilters, oderByExpr
        );
    }

    /**
     * Rows of this environment whose prodnum is one of prodNums, with no ordering requested.
     */
    public static DynamicObject[] load(long envId, List<String> prodNums) {
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("prodnum", "in", prodNums)
                }
        );
    }


    /**
     * Every non-terminated row of the environment, newest modification first.
     */
    public static DynamicObject[] loadGrayCapableData(long envId) {
        String oderByExpr = "modifytime desc ";
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId)
                        .and(new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED))
        };
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                qFilters, oderByExpr
        );
    }

    /**
     * Starts from the non-terminated rows and may append terminated rows whose app group still has
     * a "*" user row. Nothing is appended when there are no non-terminated rows, when any
     * non-terminated all-app gray row exists, when no "*" rows exist, or when nothing is
     * terminated. Example: graying rows for groups A and B, terminated rows for C and D, and a "*"
     * row for C give A, B, C.
     */
    public DynamicObject[] loadRealGrayingData() {
        GrayUserService grayUserService = new GrayUserService(envId);
        DynamicObject[] data = loadGrayingData();

        List<String> allUserGrayAppGroup = grayUserService.listAllUserGrayAppGroup();
        if (data == null || data.length == 0 || existsAllAppGrayAppGroup(envId) || allUserGrayAppGroup.isEmpty()) {
            return data;
        }

        DynamicObject[] terminatedData = loadTerminatedData();
        if (terminatedData == null || terminatedData.length == 0) {
            return data;
        }

        // terminated records whose app group is still grayed for all users
        List<DynamicObject> allUserGrayData = Arrays.stream(terminatedData)
                .filter(o -> allUserGrayAppGroup.contains(o.getString("appgroup")))
                .collect(Collectors.toList());

        List<DynamicObject> res = new ArrayList<>(Arrays.asList(data));
        res.addAll(allUserGrayData);
        return res.toArray(new DynamicObject[0]);
    }

    /**
     * Same rows as loadGrayVersion with TERMINATED for this instance's envId, but unordered.
     */
    public DynamicObject[] loadTerminatedData() {
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("state", "=", GrayAppUtils.GrayState.TERMINATED),
                }
        );
    }

    /**
     * Same rows as loadGrayCapableData for this instance's envId, but unordered.
     */
    public DynamicObject[] loadGrayingData() {
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                }
        );
    }

    /**
     * When accountId is non-empty, adds a substring match on the dcids text. The pattern becomes
     * "%id%", so "12" matches any dcids value containing those characters, such as "5,123" as well
     * as "12". Without it, the result equals loadGrayCapableData(envId).
     */
    public static DynamicObject[] loadGrayCapableData(long envId, String accountId) {
        String oderByExpr = "modifytime desc ";
        List<QFilter> qFilters = new LinkedList<>();
        qFilters.add(new QFilter("envid", "=", envId));
        qFilters.add(new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED));
        if (StringUtils.isNotEmpty(accountId)) {
            qFilters.add(new QFilter("dcids", "like", String.format("%%%s%%", accountId)));
        }
        return BusinessDataServiceHelper.load("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                qFilters.toArray(new QFilter[0]), oderByExpr
        );
    }

    private static int delete(QFilter[] qFilters) {
        return DeleteServiceHelper.delete("mc_grayversion", qFilters);
    }

    /**
     * Deletes the product's rows in any state and returns the count DeleteServiceHelper reports;
     * history rows in mc_grayversion_record are not touched here.
     */
    public static int deleteGrayRecord(long envId, String prodNum) {
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId),
                new QFilter("prodnum", "=", prodNum)
        };
        return delete(qFilters);
    }

    /**
     * Merges the comma-separated appids of every GRAYING row into one set, e.g. "a,b" and "b,c"
     * give {a, b, c}; rows with empty appids add nothing. RELEASING rows are not included, unlike
     * the non-terminated checks further down.
     */
    public static Set<String> queryGrayingAppIds(long envId) {
        DynamicObjectCollection query = QueryServiceHelper.query("mc_grayversion", "appids", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("state", "=", GrayAppUtils.GrayState.GRAYING)
        });
        if (query.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> res = new HashSet<>();
        for (DynamicObject object : query) {
            String appIds = object.getString("appids");
            if (StringUtils.isNotEmpty(appIds)) {
                res.addAll(Arrays.asList(appIds.split(",")));
            }
        }
        return res;
    }

    /**
     * isGrayingProd, isGrayingAppGroup and isReleasingProd each require one exact state, while the
     * checks and counts after them accept any state except TERMINATED.
     */
    public static boolean isGrayingProd(long envId, String prodNum) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("prodnum", "=", prodNum),
                new QFilter("state", "=", GrayAppUtils.GrayState.GRAYING)
        });
    }

    public static boolean isGrayingAppGroup(long envId, String appGroup) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("appgroup", "=", appGroup),
                new QFilter("state", "=", GrayAppUtils.GrayState.GRAYING)
        });
    }

    public static boolean isReleasingProd(long envId, String prodNum) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("prodnum", "=", prodNum),
                new QFilter("state", "=", GrayAppUtils.GrayState.RELEASING)
        });
    }

    public static boolean existsGrayingProd(long envId) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)
        });
    }

    /**
     * Restricts the all-app gray check to one app group; the overload below accepts any group.
     */
    public static boolean existsAllAppGrayAppGroup(long envId, String appGroup) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("allappgray", "=", true),
                new QFilter("appgroup", "=", appGroup),
        });
    }

    public static boolean existsAllAppGrayAppGroup(long envId) {
        return QueryServiceHelper.exists("mc_grayversion", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("allappgray", "=", true)
        });
    }

    /**
     * Compares appids as a whole string, so a row holding "a,b" is not counted for "b,a" or for
     * "a".
     */
    public static int countGrayingApp(long envId, String appIds) {
        return ORM.create().count("countGrayingApp", "mc_grayversion",
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                        new QFilter("appids", "=", appIds)
                });
    }

    public static int countTerminatedApp(long envId, String appIds) {
        return ORM.create().count("countTerminatedApp", "mc_grayversion",
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("state", "=", GrayAppUtils.GrayState.TERMINATED),
                        new QFilter("appids", "=", appIds)
                });
    }

    public static int countGrayingAppGroup(long envId, String appGroup) {
        return ORM.create().count("countGrayingAppGroup", "mc_grayversion",
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                        new QFilter("appgroup", "=", appGroup)
                });
    }

    /**
     * Returns the app group of one non-terminated all-app gray row, or StringUtils.getEmpty() when
     * none exists; if several rows match, queryOne decides which one is used.
     */
    public static String getAllAppGrayAppGroup(long envId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_grayversion", "appgroup", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                new QFilter("allappgray", "=", true)
        });
        if (object != null) {
            return object.getString("appgroup");
        }
        return StringUtils.getEmpty();
    }

    /**
     * Every non-terminated row of one app group with all GrayVersionEntity fields, which may span
     * several product numbers.
     */
    public static DynamicObjectCollection listSameAppGroupGrayingObjects(long envId, String appGroup) {
        return QueryServiceHelper.query("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("appgroup", "=", appGroup),
                        new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)
                }
        );
    }

    /**
     * Single-row form of the query above, returning one of the matches or null when none exists.
     */
    public static DynamicObject getAppGroupGrayingObject(long envId, String appGroup) {
        return QueryServiceHelper.queryOne("mc_grayversion",
                EntityUtils.getAllFieldStr(GrayVersionEntity.class),
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("appgroup", "=", appGroup),
                        new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED),
                }
        );
    }

    /**
     * Only the appgroup column of every non-terminated row, so a group repeats once per product
     * row.
     */
    public static DynamicObjectCollection queryGrayingAppGroup(long envId) {
        return QueryServiceHelper.query("mc_grayversion", "appgroup", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("state", "!=", GrayAppUtils.GrayState.TERMINATED)
        });
    }

}
