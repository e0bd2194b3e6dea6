/*
 * Reads and writes mc_appgroup_gen_record rows, which map a tag and product within one environment
 * to an app group. Every query and delete is scoped to the envId given at construction.
 * saveAppGroupRecord is an upsert: it loads by tag and product, either updates the group and
 * modify time or builds a new record, then saves.
 */
package kd.bos.mc.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务线服务
 */
public class AppGroupGeneratorRecordService {

    private static final String ENTITY_NAME = "mc_appgroup_gen_record";

    private static final String FIELD_ID = "id";
    private static final String FIELD_APP_GROUP = "appgroup";
    private static final String FIELD_ENV_ID = "envid";
    private static final String FIELD_TAG = "tag";
    private static final String FIELD_PROD = "prod";
    private static final String FIELD_CREATE_TIME = "createtime";
    private static final String FIELD_MODIFY_TIME = "modifytime";

    private long envId;

    public AppGroupGeneratorRecordService(long envId) {
        this.envId = envId;
    }

    public void removeRecord(String appGroup, String tag, String prod) {
        // Matches on all four fields, so only the record for that exact group, tag and product is
        // removed.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {
            new QFilter(FIELD_ENV_ID, "=", envId),
            new QFilter(FIELD_TAG, "=", tag),
            new QFilter(FIELD_APP_GROUP, "=", appGroup),
            new QFilter(FIELD_PROD, "=", prod)});
    }

    public void removeRecord(String appGroup) {
        // Removes every record of the group in this environment, whatever its tag or product.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {
            new QFilter(FIELD_ENV_ID, "=", envId),
            new QFilter(FIELD_APP_GROUP, "=", appGroup)});
    }

    public void saveAppGroupRecord(String appGroup, String appIds, String prod) {

        // appIds serves as the tag for both lookup and creation, so a record's tag holds that app
        // id string.
        DynamicObject curData = load(appIds, prod);
        if (curData == null) {
            curData = createNewObject(appGroup, appIds, prod);
        } else {
            // An existing record keeps its create time and tag; only the group and modify time
            // change.
            curData.set(FIELD_APP_GROUP, appGroup);
            curData.set(FIELD_MODIFY_TIME, new Date());
        }
        SaveServiceHelper.save(new DynamicObject[] {curData});
    }

    /**
     * 根据应用id获取应用组
     */
    public String getAppGroup(String tag, String prod) {

        DynamicObject object = QueryServiceHelper.queryOne(ENTITY_NAME, FIELD_APP_GROUP, new QFilter[] {
            new QFilter(FIELD_ENV_ID, "=", envId),
            new QFilter(FIELD_TAG, "=", tag),
            new QFilter(FIELD_PROD, "=", prod)});

        // A missing record yields the empty default rather than null.
        if (object == null) {
            return StringUtils.getEmpty();
        }
        return object.getString(FIELD_APP_GROUP);
    }

    public String getBosAppGroup() {

        // Looks up the fixed tag "bos-all" without a product filter.
        DynamicObject object = QueryServiceHelper.queryOne(ENTITY_NAME, FIELD_APP_GROUP, new QFilter[] {
            new QFilter(FIELD_ENV_ID, "=", envId),
            new QFilter(FIELD_TAG, "=", "bos-all")});

        if (object == null) {
            return StringUtils.getEmpty();
        }
        return object.getString(FIELD_APP_GROUP);
    }

    public DynamicObject load(String tag, String prod) {

        // Loads the full entity, with every field from getAllSelectFields, so the result can be
        // modified and saved back.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, getAllSelectFields(),
            new QFilter[] {
                new QFilter(FIELD_ENV_ID, "=", envId),
                new QFilter(FIELD_TAG, "=", tag),
                new QFilter(FIELD_PROD, "=", prod)});
    }

    public DynamicObject createNewObject(String appGroup, String tag, String prod) {
        // Builds an unsaved object with both timestamps set to now; the caller must save it.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        object.set(FIELD_APP_GROUP, appGroup);
        object.set(FIELD_TAG, tag);
        object.set(FIELD_PROD, prod);
        object.set(FIELD_ENV_ID, envId);
        object.set(FIELD_CREATE_TIME, new Date());
        object.set(FIELD_MODIFY_TIME, new Date());
        return object;
    }

    private String getAllSelectFields() {
        return FIELD_ID + "," + FIELD_APP_GROUP + "," + FIELD_ENV_ID + "," + FIELD_CREATE_TIME + "," + FIELD_MODIFY_TIME + "," + FIELD_TAG + "," + FIELD_PROD;
    }
}
