package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MainAppGroupService {

    /**
     * Returns every row of the environment with all fields, as plain query data.
     */
    public static DynamicObjectCollection queryMainAppGroup(long envId) {
        return QueryServiceHelper.query(MainAppGroupEntity.ENTITY_NAME, EntityUtils.getAllFieldStr(MainAppGroupEntity.class),
                new QFilter[]{new QFilter(MainAppGroupEntity.ENV_ID, "=", envId)});
    }

    /**
     * Upsert keyed by app id within the environment. Stored ids get the new group and modify time,
     * and unstored ids get new rows. An unstored id repeated in appIds produces repeated new rows.
     */
    public static void save(long envId, String[] appIds, String appGroup) {
        // db中已存的
        DynamicObject[] load = load(appIdsFilter(envId, appIds));
        List<DynamicObject> objects = new LinkedList<>();
        if (load == null || load.length == 0) {
            objects.addAll(genSaveObj(envId, appIds, appGroup));
        } else {
            // 需要新增的
            String[] newAppIds = filterNewAppIds(load, appIds);
            objects.addAll(genSaveObj(envId, newAppIds, appGroup));
            // 需要更新的
            objects.addAll(genUpdateObj(load, appGroup));
        }
        save(objects);
    }

    public static void save(List<DynamicObject> objects) {
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * Changes the loaded objects in place, so saving them writes over the existing rows.
     */
    private static List<DynamicObject> genUpdateObj(DynamicObject[] objects, String appGroup) {
        List<DynamicObject> res = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            object.set(MainAppGroupEntity.APP_GROUP, appGroup);
            object.set(MainAppGroupEntity.MODIFY_TIME, new Date());
            res.add(object);
        }
        return res;
    }

    private static List<DynamicObject> genSaveObj(long envId, String[] appIds, String appGroup) {
        List<DynamicObject> objList = new LinkedList<>();
        for (String appId : appIds) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(MainAppGroupEntity.ENTITY_NAME);
            object.set(MainAppGroupEntity.ENV_ID, envId);
            object.set(MainAppGroupEntity.APP_GROUP, appGroup);
            object.set(MainAppGroupEntity.APP_ID, appId);
            object.set(MainAppGroupEntity.MODIFY_TIME, new Date());
            objList.add(object);
        }
        return objList;
    }

    /**
     * Keeps the input order and returns only the ids with no stored row.
     */
    private static String[] filterNewAppIds(DynamicObject[] objects, String[] appIds) {
        Set<String> curIds = Arrays.stream(objects).map(o -> o.getString(MainAppGroupEntity.APP_ID)).collect(Collectors.toSet());
        return Arrays.stream(appIds).filter(i -> !curIds.contains(i)).toArray(String[]::new);
    }

    /**
     * Environment and app id conditions are combined into one filter.
     */
    private static QFilter[] appIdsFilter(long envId, String[] appIds) {
        return new QFilter[]{
                new QFilter(MainAppGroupEntity.ENV_ID, "=", envId)
                        .and(MainAppGroupEntity.APP_ID, "in", appIds)
        };
    }

    private static DynamicObject[] load(QFilter[] qFilters) {
        return BusinessDataServiceHelper.load(MainAppGroupEntity.ENTITY_NAME,
                EntityUtils.getAllFieldStr(MainAppGroupEntity.class), qFilters);
    }

}
