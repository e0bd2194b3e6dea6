/*
 * Stores a tree of configuration rows in "common_conf_entity": branch nodes and leaf settings,
 * linked by a "parent" id (top-level rows use "root_id") and carrying a "path" string. Most
 * methods are single lookups, each by id, number or parent. getNodeById and countLevel walk up the
 * parent links recursively, and deleteNode walks down them. The bulk import save(List) first
 * builds an in-memory tree of nested maps, keyed by path segment, with setChildren. It then writes
 * that tree top-down with the private save, inside one new transaction, so each node is saved
 * before the rows that need its generated id as their parent.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.entity.CommonConfEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public class CommonConfService {

    /**
     * Reserved keys inside each map of the import tree: the node's own row, its leaf rows, and the
     * child numbers in the order they were first seen.
     */
    private static final String KEY_NODE_DATA = "node_data";
    private static final String KEY_LEAVES_DATA = "leaves_data";
    private static final String KEY_CHILDREN_NUMBERS = "children_numbers";

    /**
     * 树形最大层数
     */
    public final static int MAX_NODE_LEVEL = 9;

    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle("common_conf_entity", EntityUtils.getAllFieldStr(CommonConfEntity.class),
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 查找prop节点下编码相同的其他配置
     *
     * @param number   编码
     * @param isLeaf   是否叶子
     * @param selfId   自身id
     * @param parentId 父节点id
     * @return 找到的配置，没有则为null
     */
    public static DynamicObject getOtherSame(String number, boolean isLeaf, long selfId, String parentId) {
        // 判断所在节点是否是属性下的
        DynamicObject prop = getNodeById("prop", parentId);
        // No "prop" ancestor means the row sits outside the part of the tree where duplicate
        // numbers are checked.
        if (Objects.isNull(prop)) {
            return null;
        }
        String path = prop.getString("path");

        DynamicObjectCollection sameConfigs = QueryServiceHelper.query("common_conf_entity",
                "id,parent,path",
                new QFilter[]{new QFilter("number", "=", number),
                        new QFilter("isleaf", "=", isLeaf),
                        new QFilter("id", "!=", selfId)});
        if (sameConfigs.isEmpty()) {
            return null;
        }
        for (DynamicObject cf : sameConfigs) {
            String leafPath = cf.getString("path");
            // The trailing "/" limits matches to true descendants: if the prop path is "P", a path
            // "P/k" matches but a sibling path "Pk" does not.
            if (leafPath.startsWith(path + "/")) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Climbs from parentId through the parent links until it reaches a non-leaf row whose number
     * equals nodeNumber. A row whose parent is not numeric (such as "root_id") ends the climb with
     * null, so a top-level row can never be returned. Leaf rows are skipped without checking their
     * number.
     */
    private static DynamicObject getNodeById(String nodeNumber, String parentId) {
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity",
                "id,parent,number,isleaf,path",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(parentId))});
        if (Objects.isNull(data)) {
            return null;
        }
        String parent = data.getString("parent");
        if (!StringUtils.isNumeric(parent)) {
            return null;
        }
        if (data.getBoolean("isleaf")) {
            return getNodeById(nodeNumber, data.getString("parent"));
        }
        if (nodeNumber.equals(data.getString("number"))) {
            return data;
        }
        return getNodeById(nodeNumber, data.getString("parent"));
    }


    /**
     * 获取指定节点下的叶子配置项
     *
     * @param nodeId 节点id
     * @return 叶子配置项列表
     */
    public static DynamicObjectCollection getLeaves(String nodeId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("isleaf", "=", true));
        // An empty nodeId drops the parent filter, so every leaf in the table is returned.
        if (StringUtils.isNotEmpty(nodeId)) {
            filters.add(new QFilter("parent", "=", nodeId));
        }
        return QueryServiceHelper.query("common_conf_entity", "id,number,name,value,parent,inheritnature,isencrypt,mcuse",
                filters.toArray(new QFilter[0]));
    }

    /**
     * 获取指定节点下导出的配置项
     *
     * @param nodeId parent
     * @return data
     */
    public static DynamicObjectCollection get4Export(String nodeId) {
        List<QFilter> filters = new ArrayList<>();
        // Without a nodeId every row, both nodes and leaves, is exported; the isleaf column lets
        // the caller tell them apart.
        if (StringUtils.isNotEmpty(nodeId)) {
            filters.add(new QFilter("parent", "=", nodeId));
        }
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,name,value,parent,inheritnature,isencrypt,mcuse,isleaf",
                filters.toArray(new QFilter[0]));
    }

    public static long getIdByParentAndNumber(String parent, String number) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("parent", "=", parent));
        // With an empty number this matches any child of the parent, and queryOne returns just one
        // of them.
        if (StringUtils.isNotEmpty(number)) {
            filters.add(new QFilter("number", "=", number));
        }
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity", "id", filters.toArray(new QFilter[0]));
        if (Objects.isNull(data)) {
            // 0 means no row was found.
            return 0L;
        }
        return data.getLong("id");
    }

    public static String getValueByNumber(String number) {
        return getValueByNumber(number, StringUtils.getEmpty());
    }

    public static String getValueByNumber(String number, String defaultValue) {
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity", "value",
                new QFilter[]{new QFilter("number", "=", number)});
        if (Objects.isNull(data)) {
            return defaultValue;
        }
        return data.getString("value");
    }

    public static DynamicObjectCollection getValuesByParentNumber(String number) {
        DynamicObject parent = QueryServiceHelper.queryOne("common_conf_entity", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        // An unknown parent number gives an empty collection rather than null.
        if (Objects.isNull(parent)) {
            return new DynamicObjectCollection();
        }
        long parentId = parent.getLong("id");
        return QueryServiceHelper.query("common_conf_entity",
                "number,value",
                new QFilter[]{new QFilter("parent", "=", parentId)});
    }


    public static DynamicObject getNode(long nodeId) {
        return QueryServiceHelper.queryOne("common_conf_entity",
                "number,parent,path",
                new QFilter[]{new QFilter("id", "=", nodeId)});
    }

    /**
     * 配置更新，获取数据
     */
    public static DynamicObject[] get4Update() {
        return BusinessDataServiceHelper.load("common_conf_entity",
                "id,number,parent,isleaf,path",
                null);
    }

    /**
     * 配置同步，获取数据
     */
    public static DynamicObjectCollection get4Deploy() {
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,parent,isleaf,path,value",
                null);
    }

    /**
     * 获取节点信息
     *
     * @param nodeIds 节点id
     * @return 节点信息
     */
    public static DynamicObjectCollection getNodes(Set<Long> nodeIds) {
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,parent",
                new QFilter[]{new QFilter("id", "in", nodeIds)});
    }

    public static DynamicObjectCollection getNodesByNumber(Set<String> numbers) {
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,parent",
                new QFilter[]{new QFilter("number", "in", numbers),
                        new QFilter("isleaf", "in", false)});
    }

    /**
     * 删除树节点
     */
    public static void deleteNode(long nodeId) {
        DeleteServiceHelper.delete("common_conf_entity",
                new QFilter[]{new QFilter("id", "=", nodeId)});
        // The node is deleted first, and then its children are looked up by the parent column,
        // which stores ids as strings. Each child is deleted recursively, so the whole subtree
        // goes depth-first.
        DynamicObjectCollection children = QueryServiceHelper.query("common_conf_entity",
                "id",
                new QFilter[]{new QFilter("parent", "=", String.valueOf(nodeId))});
        if (!children.isEmpty()) {
            for (DynamicObject o : children) {
                deleteNode(o.getLong("id"));
            }
        }
    }

    /**
     * 删除配置项
     */
    public static void deleteLeaves(Set<Long> nodeIds) {
        DeleteServiceHelper.delete("common_conf_entity", new QFilter[]{new QFilter("id", "in", nodeIds)});
    }

    /**
     * Updates the existing children of parentId that have a non-null value in configs and inserts
     * the rest as new leaves under parentId. The caller's map is changed: matched keys are removed
     * from it.
     */
    public static void saveKmsConfig(Map<String, Object> configs, long parentId) {
        Date now = new Date();
        DynamicObject[] rs4Update = BusinessDataServiceHelper.load("common_conf_entity", EntityUtils.getAllFieldStr(CommonConfEntity.class),
                new QFilter[]{new QFilter("parent", "=", parentId)});
        for (DynamicObject data : rs4Update) {
            String number = data.getString("number");
            // A key whose value is null is not removed here, so it stays in the map and is
            // inserted below as a new leaf even if a row with that number already exists.
            if (Objects.nonNull(configs.get(number))) {
                data.set("value", configs.remove(number));
                data.set("modifytime", now);
            }
        }
        SaveServiceHelper.save(rs4Update);

        // Only keys that matched no existing row remain at this point, and each becomes a new leaf
        // row.
        Set<Map.Entry<String, Object>> entries = configs.entrySet();
        List<DynamicObject> rs4Save = new ArrayList<>(entries.size());
        for (Map.Entry<String, Object> entry : entries) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
            data.set("number", entry.getKey());
            data.set("name", entry.getKey());
            data.set("value", entry.getValue());
            data.set("isleaf", true);
            data.set("parent", parentId);
            data.set("mcuse", "1");
            data.set("inheritnature", 2);
            data.set("createtime", now);
            data.set("modifytime", now);
            data.set("status", "C");
            data.set("enable", "1");
            rs4Save.add(data);
        }
        SaveServiceHelper.save(rs4Save.toArray(new DynamicObject[0]));
    }

    /**
     * 查询节点层数
     *
     * @param id 节点id
     * @return 树层数
     */
    public static int getLevel(String id) {
        // The root and its direct children both count as level 1.
        if ("root_id".equals(id)) {
            return 1;
        }
        String selectedFields = "id,parent";
        // Loads id and parent for every row of the entity, keyed by id, so the climb in countLevel
        // needs no further queries.
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("common_conf_entity", selectedFields, null);
        return countLevel(cache, Long.parseLong(id));
    }

    /**
     * Adds 1 per parent link until a row whose parent is "root_id". For example, A under root_id
     * gives 1, B under A gives 2, and C under B gives 3. An id missing from the cache also yields
     * 1.
     */
    private static int countLevel(Map<Object, DynamicObject> cache, long currId) {
        DynamicObject object = cache.get(currId);
        if (object != null) {
            String pid = object.getString("parent");
            if ("root_id".equals(pid)) {
                return 1;
            }
            return countLevel(cache, Long.parseLong(pid)) + 1;
        }
        return 1;
    }

    public static void save(List<Map<String, String>> data) {
        if (data.isEmpty()) {
            return;
        }

        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map<String, String> d : data) {
            // 重置parent, 去掉/root前缀
            String path = d.get("parent").replaceFirst("/root([/]?)", StringUtils.getEmpty());
            if (StringUtils.isEmpty(path)) {
                continue;
            }
            setChildren(tree, path.split("/"), d);
        }
        // Either the whole tree is stored or, on any exception, the new transaction is marked for
        // rollback and the exception is rethrown.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                save(tree, "root_id");
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Called first with the top-level map, which has no node data of its own, so its leaves and
     * children keep "root_id" as their parent.
     */
    private static void save(Map<String, Object> tree, String parent) {
        long now = System.currentTimeMillis();
        Object nodeObj = tree.remove(KEY_NODE_DATA);
        Object leafObj = tree.remove(KEY_LEAVES_DATA);
        // The map is tested after the reserved entries are removed, so an empty map means there
        // are no child numbers and nothing left to recurse into.
        boolean last = tree.isEmpty();

        if (Objects.nonNull(nodeObj)) {
            Map<String, String> data = (Map<String, String>) nodeObj;
            DynamicObject dy = getSaveConfig(data, parent, false, now);
            SaveServiceHelper.save(new DynamicObject[]{dy});
            // Later rows at this level, and every deeper level, take the id of the node just saved
            // as their parent, which is why the node has to be saved before its leaves and
            // children.
            parent = dy.getString("id");
        }

        if (Objects.nonNull(leafObj)) {
            List<Map<String, String>> dataList = (List<Map<String, String>>) leafObj;
            List<DynamicObject> data4Save = new ArrayList<>(dataList.size());
            for (Map<String, String> data : dataList) {
                data4Save.add(getSaveConfig(data, parent, true, now));
            }
            SaveServiceHelper.save(data4Save.toArray(new DynamicObject[0]));
        }

        if (last) {
            return;
        }
        List<Object> childrenNumbers = (List<Object>) tree.get(KEY_CHILDREN_NUMBERS);
        // Children are visited in first-seen order, taken from the list that setChildren kept.
        for (Object number : childrenNumbers) {
            Object val = tree.get(number.toString());
            Map<String, Object> child = (Map<String, Object>) val;
            save(child, parent);
        }
    }

    private static DynamicObject getSaveConfig(Map<String, String> data, String parent, boolean isLeaf, long now) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
        dy.set("number", data.get("number"));
        dy.set("name", data.get("name"));
        dy.set("value", data.get("value"));
        dy.set("inheritnature", data.get("inheritnature"));
        dy.set("isencrypt", data.get("isencrypt"));
        dy.set("isleaf", isLeaf);
        dy.set("parent", parent);
        dy.set("status", "C");
        dy.set("createtime", now);
        dy.set("modifytime", now);
        dy.set("enable", "1");
        return dy;
    }

    /**
     * Walks the path segments and creates a child map for each segment not seen yet, using
     * placeholder node data from getParentData. The row is then attached at the last segment. A
     * node row (isleaf "0") replaces that segment's node data, so a node's path ends with its own
     * number. Any other row is added to that segment's leaf list, so a leaf's path ends at its
     * parent. For example, numbers ["a","b"] with a leaf row create a and b and append the row to
     * b's leaves.
     */
    private static void setChildren(Map<String, Object> tree, Object[] numbers, Map<String, String> data) {
        if (numbers.length == 0) {
            return;
        }
        String number = (String) numbers[0];
        Object child = tree.get(number);
        if (Objects.isNull(child)) {
            // 节点数据
            child = new HashMap<String, Object>();
            ((Map<String, Object>) child).put(KEY_NODE_DATA, getParentData(number));

            tree.put(number, child);

            Object children = tree.get(KEY_CHILDREN_NUMBERS);
            if (Objects.isNull(children)) {
                children = new ArrayList<>();
                tree.put(KEY_CHILDREN_NUMBERS, children);
            }
            ((List<String>) children).add(number);
        }

        // Only a row whose isleaf is exactly "0" is treated as a node; a missing or any other
        // value makes it a leaf.
        if (numbers.length == 1 && "0".equals(data.get("isleaf"))) {
            // child为引入的节点
            ((Map<String, Object>) child).put(KEY_NODE_DATA, data);
            return;
        }
        if (numbers.length == 1) {
            // child为配置项
            List<Map<String, String>> leaves = ((Map<String, List<Map<String, String>>>) child).get(KEY_LEAVES_DATA);
            if (Objects.isNull(leaves)) {
                leaves = new ArrayList<>();
                ((Map<String, List<Map<String, String>>>) child).put(KEY_LEAVES_DATA, leaves);
            }
            leaves.add(data);
        }

        // For a leaf this call gets an empty array and returns at once.
        setChildren((Map<String, Object>) child, ArrayUtils.remove(numbers, 0), data);
    }

    /**
     * Default values for a node that only appears as a segment of some row's path and has no row
     * of its own: its name and number are the segment text.
     */
    private static Map<String, String> getParentData(String number) {
        Map<String, String> map = new HashMap<>();
        map.put("name", number);
        map.put("number", number);
        map.put("value", StringUtils.getEmpty());
        map.put("inheritnature", "2");
        map.put("isencrypt", "0");
        return map;
    }

    /**
     * Builds one path of the form "first-level number/second-level number" for each grandchild of
     * the fixed parent id in T_MC_COMMONCONF. It runs two direct SQL queries on the base route,
     * and the second reuses the ids from the first.
     */
    public static List<String> listDeployNodePaths() {
        String queryFirstChild = "SELECT FID, FNUMBER FROM T_MC_COMMONCONF TMC WHERE FPARENT = '606411542828681216';";
        Map<Long, String> firstChild = DB.query(DBRoute.base, queryFirstChild, resultSet -> {
            Map<Long, String> res = new HashMap<>();
            while (resultSet.next()) {
                res.put(resultSet.getLong("fid"), resultSet.getString("fnumber"));
            }
            return res;
        });
        // Each child id is quoted and joined with commas, giving for example "'11','12'", for the
        // IN list of the second query.
        String param = firstChild.keySet().stream().map(e -> "'" + e + "'").collect(Collectors.joining(","));

        String querySecondChild = "SELECT FID, FNUMBER, FPARENT FROM T_MC_COMMONCONF TMC WHERE FPARENT IN (" + param + ");";
        return DB.query(DBRoute.base, querySecondChild, resultSet -> {
            List<String> res = new LinkedList<>();
            while (resultSet.next()) {
                long parent = resultSet.getLong("FPARENT");
                String number = resultSet.getString("FNUMBER");
                String pNumber = firstChild.get(parent);
                // 路径为 一级节点的编码 + / + 二级节点的编码
                res.add(pNumber + "/" + number);
            }
            return res;
        });
    }
}
