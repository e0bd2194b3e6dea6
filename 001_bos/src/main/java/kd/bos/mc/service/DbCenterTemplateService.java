/*
 * Reads the tree of data-center database-split templates. Each node has a parent, and each child
 * template carries entry rows with multi-select database keys. Lookups by id, number or parent are
 * single queries; a missing row gives null, an empty string or 0, depending on the method.
 * isStandard decides whether a node is the standard root or a direct child of it. It uses a root
 * id that is read once from a classpath JSON file and cached in a static field under the class
 * lock.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * 数据中心分库模板服务类(mc_datacenter_db_rule)
 */
public class DbCenterTemplateService {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DbCenterTemplateService.class);

    private static final String ENTITY = "mc_datacenter_db_rule";

    /**
     * Columns loaded for one template; getTemplatesByNumbers puts id in front of the same list.
     */
    private static final String TEMPLATE_FIELDS =
            "number,name,enable,isleaf,level,status,parent,masterid,createtime,modifytime,dbname,dbkey";

    /**
     * 标准模板文件，根节点及其子模板为标准模板
     */
    private static final String STANDARD_FILE = "tpl.json";

    /**
     * Cached standard root id. It is null until the first read. After that it is 0 when the file
     * is absent, unreadable or has no id, and otherwise the id from the file.
     */
    private static Long standardRootId;

    private DbCenterTemplateService() {
    }

    public static DynamicObject[] getTemplates() {
        // The null filter sets no condition, so every template is returned, sorted by level and
        // then number.
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,parent", null, "level,number");
    }

    public static DynamicObject getTemplate(long id) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, TEMPLATE_FIELDS, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 获取完整的模板数据用于修改保存
     *
     * @return 不存在时返回 null
     */
    public static DynamicObject getTemplate4Modify(long id) {
        // The existence check comes first so that an unknown id yields null rather than reaching
        // the full load.
        if (!QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("id", "=", id)})) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按id获取模板(含分库)
     */
    public static DynamicObject[] getTemplatesByNumbers(List<Long> ids) {
        // Rows are matched on the id column against the given list, not on number.
        return BusinessDataServiceHelper.load(ENTITY, "id," + TEMPLATE_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static List<String> getChildrenId(long id) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("parent", "=", id)});
        // Ids come back as strings, so a child with id 105 is returned as "105".
        return rows.stream().map(row -> String.valueOf(row.getLong("id"))).collect(Collectors.toList());
    }

    public static List<DynamicObject> getNamesByIds(List<Long> ids) {
        return new ArrayList<>(QueryServiceHelper.query(ENTITY, "id,number,name", new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /**
     * 获取子模板各分库的分库标识(以逗号拼接)
     */
    public static List<String> getChildrenDbKeys(long parent) {
        // Each child's entry rows are walked, and each row's dbkey selections become one
        // comma-joined string of key numbers. Selections with no base data are dropped. A row
        // holding keys sys and sys.meta gives "sys,sys.meta", and a row with no keys gives an
        // empty string.
        DynamicObject[] children = BusinessDataServiceHelper.load(ENTITY, "id,dbname,dbkey",
                new QFilter[]{new QFilter("parent", "=", parent)});
        List<String> rs = new ArrayList<>();
        for (DynamicObject child : children) {
            for (DynamicObject db : child.getDynamicObjectCollection("entryentity")) {
                String keys = db.getDynamicObjectCollection("dbkey").stream()
                        .map(dk -> dk.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(dk -> dk.getString("number"))
                        .collect(Collectors.joining(","));
                // One string is added per entry row, not per child, so the list length equals the
                // total number of entry rows across all children.
                rs.add(keys);
            }
        }
        return rs;
    }

    public static String getNumberById(long id) {
        return getString(id, "number");
    }

    public static String getNameById(long id) {
        return getString(id, "name");
    }

    /**
     * @return 根模板或不存在时返回 0
     */
    public static long getParentById(long id) {
        DynamicObject data = QueryServiceHelper.queryOne(ENTITY, "parent", new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("parent");
    }

    public static boolean exists(String number) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 树节点是否为标准模板
     */
    public static boolean isStandard(String nodeId) {
        // A node id that is not numeric is answered false without any query.
        if (!StringUtils.isNumeric(nodeId)) {
            return false;
        }
        return isStandard(Long.parseLong(nodeId));
    }

    public static boolean isStandard(long id) {
        // A root id of 0 means no standard file id was found, so nothing counts as standard in
        // that case.
        long rootId = getStandardRootId();
        if (id == 0L || rootId == 0L) {
            return false;
        }
        // Only the root and its direct children count. For root 10, id 11 whose parent is 10 gives
        // true, while id 12 whose parent is 11 gives false.
        return id == rootId || getParentById(id) == rootId;
    }

    private static String getString(long id, String field) {
        DynamicObject data = QueryServiceHelper.queryOne(ENTITY, field, new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            // A missing row gives an empty string, not null.
            return StringUtils.getEmpty();
        }
        return data.getString(field);
    }

    /**
     * Synchronized, so concurrent first calls read the file only once and all see the same cached
     * value.
     */
    private static synchronized long getStandardRootId() {
        if (Objects.nonNull(standardRootId)) {
            return standardRootId;
        }
        // Set to 0 before reading, so a missing or failing file is cached as 0 and is not read
        // again on later calls.
        standardRootId = 0L;
        try (InputStream in = DbCenterTemplateService.class.getClassLoader().getResourceAsStream(STANDARD_FILE)) {
            if (Objects.nonNull(in)) {
                JSONObject src = JSONObject.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                // fastjson's getLongValue gives 0 when id is absent, which isStandard then treats
                // as having no standard root.
                standardRootId = src.getLongValue("id");
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return standardRootId;
    }
}
