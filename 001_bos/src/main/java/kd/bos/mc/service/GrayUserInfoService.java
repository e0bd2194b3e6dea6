/*
 * Stores gray-release users per account id. Reads return the user ids in query order with
 * duplicates removed, and a save replaces the whole set for an account inside its own transaction.
 */
package kd.bos.mc.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 灰度人员服务类：按数据中心(accountId)记录灰度部署环境的灰度用户
 */
public class GrayUserInfoService {

    private static final String ENTITY = "mc_gray_userinfo";

    private GrayUserInfoService() {
    }

    public static Set<String> getGrayUserInfo(String accountId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "userid",
                new QFilter[]{new QFilter("accountid", "=", accountId)});
        // A LinkedHashSet drops repeated user ids while keeping query order.
        Set<String> users = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            users.add(row.getString("userid"));
        }
        return users;
    }

    /**
     * 覆盖保存数据中心的灰度人员
     */
    public static void saveGrayUserInfo(String accountId, List<String> users) {
        // Duplicates in the input are removed while keeping first occurrences, so [a, b, a] saves
        // two rows.
        Set<String> userSet = new LinkedHashSet<>(users);
        DynamicObject[] rows = new DynamicObject[userSet.size()];
        int i = 0;
        for (String user : userSet) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("accountid", accountId);
            row.set("userid", user);
            rows[i++] = row;
        }
        // The delete and the insert run in a new transaction, so a failure undoes both and the old
        // users remain. An empty list leaves nothing to insert after the delete.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("accountid", "=", accountId)});
                SaveServiceHelper.save(rows);
            } catch (Exception e) {
                // Marking rollback before rethrowing makes closing the handle roll back instead of
                // commit.
                tx.markRollback();
                throw e;
            }
        }
    }
}
