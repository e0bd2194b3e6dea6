/*
 * Queries the database-key records by number or id, and reads the pairing of route keys to key ids
 * from routekey_entity. Each method is one independent query with no shared state. The return
 * forms are ids, a number-to-id map, single rows or all rows, to suit callers that hold keys as
 * comma strings, JSON arrays or single values.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分库标识服务类(mc_dbkey_entity)
 */
public class DbKeyService {

    private static final String ENTITY = "mc_dbkey_entity";

    private DbKeyService() {
    }

    /**
     * 编号是否存在
     *
     * @param existId 排除的id，为空或0时不排除
     */
    public static boolean isExistNumber(String number, Long existId) {
        // The optional id filter serves edits. When updating record 7, passing 7 ignores that
        // record's own number, so only other records count as duplicates. Passing null or 0 checks
        // all records, as for a new record.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("number", "=", number));
        if (Objects.nonNull(existId) && existId != 0L) {
            filters.add(new QFilter("id", "!=", existId));
        }
        return QueryServiceHelper.exists(ENTITY, filters.toArray(new QFilter[0]));
    }

    /**
     * @param numbers 以逗号分隔的分库标识编号
     */
    public static List<Long> getIdsByNumbers(String numbers) {
        // Spaces around commas are trimmed, so "sys, sys.meta" matches both numbers. Numbers with
        // no record add no id, so the result can be shorter than the input.
        List<String> list = Arrays.stream(numbers.split(",")).map(String::trim).collect(Collectors.toList());
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("number", "in", list)});
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    public static Map<String, Long> getNumberIdMap(JSONArray numbers) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,number",
                new QFilter[]{new QFilter("number", "in", numbers.toArray())});
        // A number with no record has no entry, so looking it up in the map gives null.
        Map<String, Long> rs = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            rs.put(row.getString("number"), row.getLong("id"));
        }
        return rs;
    }

    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,status,enable,createtime,modifytime",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject getById(Long id) {
        // Loads the full record by primary key, unlike getByNumber, which loads a fixed field
        // list.
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject get4Api(String number) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name", new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject get4Api(long id) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name", new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObjectCollection get4Api() {
        // The null filter returns the number and name of every key.
        return QueryServiceHelper.query(ENTITY, "number,name", null);
    }

    /**
     * 获取路由与分库标识的对应(routekey: 逗号分隔的路由, dbkey: 分库标识id)
     */
    public static DynamicObjectCollection getRouteKeys() {
        return QueryServiceHelper.query("routekey_entity", "routekey,dbkey", null);
    }
}
