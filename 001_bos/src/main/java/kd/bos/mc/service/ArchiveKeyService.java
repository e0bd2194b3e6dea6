/*
 * Manages mc_archivekey_entity records, which tie an archive key to a database key and a data
 * center id. Default keys are the database key number and the current year joined by an
 * underscore, with a matching label. save overwrites the record found by number and data center,
 * or creates one. getRouteKeys reads the comma-separated route keys stored for a database key.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.DateUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ArchiveKeyService {

    public static final String ARCHIVE_KEY_SEPARATOR = "_";
    public static final String LABEL_FORMATTER = "%s%s年归档";

    public static DynamicObject get(String archiveKey, long dcId) {
        return BusinessDataServiceHelper.loadSingle("mc_archivekey_entity", "number,name,description,dcid,routekey",
                new QFilter[]{
                        new QFilter("dcid", "=", dcId),
                        new QFilter("number", "=", archiveKey)
                });
    }

    /**
     * @return object: mc_archivekey_entity
     */
    public static DynamicObject get(DynamicObject dbKey) {
        // Builds an unsaved object without a dcid; for a number N in year Y, the key is "N_Y".
        String dbKeyNumber = dbKey.getString("number");
        String archiveKey = getDefaultKey(dbKeyNumber);
        String label = getDefaultLabel(dbKeyNumber);
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_archivekey_entity");
        data.set("number", archiveKey);
        data.set("name", label);
        data.set("description", label);
        data.set("routekey", dbKey);
        return data;
    }

    /**
     * 获取物理库下的路由键列表
     *
     * @return 路由键编码列表
     */
    public static List<String> getRouteKeys(long dbKeyId) {
        DynamicObject rs =
                QueryServiceHelper.queryOne("routekey_entity", "routekey", new QFilter[]{new QFilter("dbkey", "=", dbKeyId)});
        if (Objects.isNull(rs)) {
            return new ArrayList<>();
        }
        String routeKey = rs.getString("routekey");
        if (StringUtils.isEmpty(routeKey)) {
            return new ArrayList<>();
        }
        // The split does not trim, and Arrays.asList gives a fixed-size list, unlike the empty
        // ArrayList branches, so callers cannot always add to the result.
        return Arrays.asList(routeKey.split(","));
    }

    public static void save(String archiveKey, String archiveLabel, String description, DynamicObject dbKey, long dcId) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_archivekey_entity",
                "number,name,description,dcid,routekey",
                new QFilter[]{
                        new QFilter("number", "=", archiveKey),
                        new QFilter("dcid", "=", dcId)
                });
        // Loading by number and dcid first makes repeated saves overwrite one record instead of
        // adding duplicates.
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_archivekey_entity");
        }
        data.set("number", archiveKey);
        data.set("name", archiveLabel);
        data.set("description", description);
        data.set("dcid", dcId);
        // The whole database key object is stored as the routekey reference.
        data.set("routekey", dbKey);

        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    private static String getDefaultKey(String dbKeyName) {
        return dbKeyName + ARCHIVE_KEY_SEPARATOR + DateUtils.getYear();
    }

    private static String getDefaultLabel(String dbKeyName) {
        // The label is the number followed by the year and the suffix 年归档.
        return String.format(LABEL_FORMATTER, dbKeyName, DateUtils.getYear());
    }
}
