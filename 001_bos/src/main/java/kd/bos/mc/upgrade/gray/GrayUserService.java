/*
 * Maintains mc_appgroup_user rows, each linking an environment, account, product number, app group
 * and app id string to one user id. Rows whose userid is the literal "*" are picked out by several
 * queries and deletes. update replaces the rows for a list of deploy infos inside its own new
 * transaction, clearing each product before rebuilding it. insert and insertBatch only add rows,
 * in whatever transaction the caller has.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.entity.GrayAppGroupUserEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

public class GrayUserService {

    private static final Logger logger = LoggerBuilder.gotLogger(GrayUserService.class);

    /**
     * Set once in the constructor; the methods below use it as an envid filter or as the envid
     * value of new rows.
     */
    private long envId;

    public GrayUserService(long envId) {
        this.envId = envId;
    }

    /**
     * Returns the appgroup of every "*" row in this environment, once per row, so repeats are
     * possible; a null or empty result gives a new empty list.
     */
    public List<String> listAllUserGrayAppGroup() {
        DynamicObjectCollection query = QueryServiceHelper.query("mc_appgroup_user", "appgroup", new QFilter[]{
                new QFilter("envid", "=", envId),
                new QFilter("userid", "=", "*")
        });
        if (query == null || query.isEmpty()) {
            return new ArrayList<>(0);
        }
        return query.stream().map(o -> o.getString("appgroup")).collect(Collectors.toList());
    }

    /**
     * Runs in a new transaction, separate from any caller's, and removes the "*" rows for each
     * param's data-center ids and app ids. If a deletion throws, the transaction is marked for
     * rollback and the error is only logged, so the caller sees no exception.
     */
    public void removeAllAppGrayStrategyUser(List<GrayOperationParam> grayOperationParams) {
        try (
                TXHandle handle = TX.requiresNew()
        ) {
            try {
                grayOperationParams.forEach(p -> {
                    deleteAllUserSignByAppIds(p.getDcIds(), p.getAppIds());
                });
            } catch (Exception e) {
                handle.markRollback();
                logger.error("removeAllAppGrayStrategyUser error", e);
            }
        }
    }

    public DynamicObjectCollection queryAll() {
        return QueryServiceHelper.query(
                "mc_appgroup_user",
                EntityUtils.getAllFieldStr(GrayAppGroupUserEntity.class),
                new QFilter[]{
                        new QFilter("envid", "=", envId)
                }
        );
    }

    public void save(long accountId, List<GrayDeployInfo> grayDeployInfoList) {
        update(accountId, grayDeployInfoList);
    }

    /**
     * For each deploy info, deletes this environment's rows for the accountId argument and the
     * info's product number, then queues one row per user. The new rows take each info's own
     * getLongAccountId(). All queued rows go to one save after the loop, e.g. two infos with 3 and
     * 2 users give two deletes and one save of 5 rows.
     */
    public void update(long accountId, List<GrayDeployInfo> grayUserServiceList) {
        try (
                TXHandle handle = TX.requiresNew()
        ) {
            try {
                List<DynamicObject> objects = new ArrayList<>();
                for (GrayDeployInfo grayDeployInfo : grayUserServiceList) {
                    delete(accountId, grayDeployInfo.getProdNum());
                    for (String user : grayDeployInfo.getUsers()) {
                        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_appgroup_user");
                        object.set("envid", envId);
                        object.set("accountid", grayDeployInfo.getLongAccountId());
                        object.set("appgroup", grayDeployInfo.getAppGroup());
                        object.set("appids", grayDeployInfo.getAppIds());
                        object.set("prodnum", grayDeployInfo.getProdNum());
                        object.set("userid", user);
                        objects.add(object);
                    }
                }
                SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("GrayUserService#update error", e);
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Saves one row per user with identical account, product, app ids and app group, without
     * opening a transaction of its own.
     */
    public void insert(long accountId, String prodNum, String appIds, String appGroup, List<String> users) {
        List<DynamicObject> objects = new ArrayList<>(users.size());
        for (String user : users) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_appgroup_user");
            object.set("envid", envId);
            object.set("accountid", accountId);
            object.set("appgroup", appGroup);
            object.set("appids", appIds);
            object.set("prodnum", prodNum);
            object.set("userid", user);
            objects.add(object);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * Saves the cross product of accounts and users in one call, e.g. 2 account ids and 3 users
     * give 6 rows; a non-numeric account id makes Long.parseLong throw before anything is saved.
     */
    public void insertBatch(List<String> accountIds, String prodNum, String appIds, String appGroup, List<String> users) {
        List<DynamicObject> objects = new ArrayList<>();
        for (String accountId : accountIds) {
            for (String user : users) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_appgroup_user");
                object.set("envid", envId);
                object.set("accountid", Long.parseLong(accountId));
                object.set("appgroup", appGroup);
                object.set("appids", appIds);
                object.set("prodnum", prodNum);
                object.set("userid", user);
                objects.add(object);
            }
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * Clears one account's rows for a product in this environment, whatever the user id, and
     * returns the count DeleteServiceHelper reports.
     */
    public int delete(long accountId, String prodNum) {
        QFilter[] qFilters = {
                new QFilter("accountid", "=", accountId)
                        .and(new QFilter("envid", "=", envId))
                        .and(new QFilter("prodnum", "=", prodNum))
        };
        return DeleteServiceHelper.delete("mc_appgroup_user", qFilters);
    }

    /**
     * Removes only "*" rows whose appids equals appIds for the listed accounts; the ids are
     * converted to Long for the numeric accountid field.
     */
    public int deleteAllUserSignByAppIds(List<String> dcIds, String appIds) {
        List<Long> longDCIds = dcIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter[] qFilters = {
                new QFilter("accountid", "in", longDCIds)
                        .and(new QFilter("envid", "=", envId))
                        .and(new QFilter("appids", "=", appIds))
                        .and(new QFilter("userid", "=", "*"))
        };
        return DeleteServiceHelper.delete("mc_appgroup_user", qFilters);
    }

    /**
     * Same "*" row removal as above, across every account in this environment.
     */
    public int deleteAllUserSignByAppIds(String appIds) {
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId)
                        .and(new QFilter("appids", "=", appIds))
                        .and(new QFilter("userid", "=", "*"))
        };
        return DeleteServiceHelper.delete("mc_appgroup_user", qFilters);
    }

    /**
     * Deletes every row of the app group for the listed accounts in this environment, whatever the
     * user id.
     */
    public int delete(List<String> dcIds, String appIds, String appGroup) {
        List<Long> longDCIds = dcIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId).and(new QFilter("accountid", "in", longDCIds))
                        .and(new QFilter("appgroup", "=", appGroup))
        };
        return DeleteServiceHelper.delete("mc_appgroup_user", qFilters);
    }

    /**
     * Narrowest delete: one account, with both app ids and app group matching.
     */
    public int delete(String accountId, String appIds, String appGroup) {
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId)
                        .and(new QFilter("appids", "=", appIds))
                        .and(new QFilter("appgroup", "=", appGroup))
                        .and(new QFilter("accountid", "=", Long.valueOf(accountId)))
        };
        return DeleteServiceHelper.delete("mc_appgroup_user", qFilters);
    }

    public int delete(List<String> dcIds, String appGroup) {
        List<Long> longDcIds = dcIds.stream().map(Long::parseLong).collect(Collectors.toList());
        QFilter[] qFilters = {
                new QFilter("envid", "=", envId),
                new QFilter("appgroup", "=", appGroup),
                new QFilter("accountid", "in", longDcIds)
        };
        return DeleteServiceHelper.delete("mc_appgroup_user", qFilters);
    }

    public DynamicObject[] loadAppGroupUser(QFilter[] qFilters) {
        return BusinessDataServiceHelper.load("mc_appgroup_user",
                EntityUtils.getAllFieldStr(GrayAppGroupUserEntity.class),
                qFilters
        );
    }

    /**
     * Filters by account alone, so rows of every environment are returned, not only those for this
     * service's envId.
     */
    public DynamicObject[] loadAppGroupUser(long accountId) {
        return loadAppGroupUser(new QFilter[]{
                new QFilter("accountid", "=", accountId)
        });
    }


}
