/*
 * Reads and writes key/value settings kept in the mc_selfconf_entity entity, one row per key.
 * Single lookups return the trimmed value, or null when no row has the key. Batch lookups gather
 * matching keys into a JSON object. The fixed-key getters pass their key to the single lookup, and
 * writes upsert the row by key.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SelfConfService {
    /**
     * The class offers only static methods.
     */
    private SelfConfService() {
    }

    public static String getMCSelfConf(String key) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_selfconf_entity", "value",
            new QFilter[] { new QFilter("key", "=", key) });
        if (obj == null) {
            return null;
        }
        return obj.getString("value").trim();
    }

    /**
     * Reads all keys with one "in" query. Keys with no row are absent from the result, and an
     * empty result gives an empty JSON object rather than null. E.g. keys ("a","b") with only "a"
     * stored gives {"a": value}.
     */
    public static JSONObject getMcSelfConf(String... keys) {
        QFilter filter = new QFilter("key", "in", keys);
        String selectFields = String.join(",", "key", "value");
        DynamicObjectCollection query = QueryServiceHelper.query("mc_selfconf_entity", selectFields, filter.toArray());
        if (query != null && !query.isEmpty()) {
            JSONObject config = new JSONObject();
            query.forEach(x -> config.put(x.getString("key"), x.getString("value").trim()));
            return config;
        }
        return new JSONObject();
    }


    public static String getPatchWarehouseMachineId() {
        return getMCSelfConf("patchwarehousemachine");
    }

    public static String getMCAppstoreMachineId() {
        return getMCSelfConf("mcappstoremachine");
    }

    public static String getMCStaticRSMachineId() {
        return getMCSelfConf("mcstaticresourcemachine");
    }

    public static String getPatchWarehouseUrl() {
        return getMCSelfConf("patchwarehouseurl");
    }

    public static String getPatchWarehousePath() {
        return getMCSelfConf("patchwarehousepath");
    }

    public static String getMCDMTimeout() {
        return getMCSelfConf("dmtimeout");
    }

    public static String getMCAppstorePath() {
        return getMCSelfConf("mcappstorepath");
    }

    public static String getMCStaticRSPath() {
        return getMCSelfConf("mcstaticresourcepath");
    }

    /**
     * Loads full entity objects, including id, instead of read-only query rows, so the caller can
     * change and save them back.
     */
    public static DynamicObject[] loadMCUpgradeStep() {
        String selectProperties = "key,value,id";
        return BusinessDataServiceHelper.load("mc_selfconf_entity", selectProperties,new QFilter[] { new QFilter("key", "=", "mcskipstepsettings") });
    }

    public static String getMCSkipStep() {
        return getMCSelfConf("mcskipstepsettings");
    }

    @Deprecated
    public static String getMCAppendDm() {
        return getMCSelfConf("mc.upgrade.executedm");
    }
    /**
     * Reuses the row for the key or creates a new one, then saves it. Unlike the getters, the
     * value is stored as given, without trimming.
     */
    public static void setMCSelfConf(String key, String value) {
        DynamicObject cnf = BusinessDataServiceHelper.loadSingle("mc_selfconf_entity", "id,key,value", new QFilter[] { new QFilter("key", "=", key) });
        if (!Objects.nonNull(cnf)) {
            cnf = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
        }
        cnf.set("key", key);
        cnf.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] { cnf });
    }
}
