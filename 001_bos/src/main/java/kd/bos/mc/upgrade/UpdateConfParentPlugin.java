/*
 * Rebuilds the stored path of every common config item from its parent column and writes all of
 * them back in one batch update. Items are split into non-leaf nodes and leaves. Node data first
 * fills the id-to-parent and id-to-number maps; then each node's path is built by walking its
 * parents up to root_id, and each leaf reuses its parent's stored path. Paths start with /root and
 * list the ancestors' numbers, using the id where a number is empty. The maps and the counter live
 * on the instance, so the static entry point uses a new instance each time.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.service.CommonConfService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 根据公共配置项的parent列计算并更新全路径
 **/
public class UpdateConfParentPlugin implements IUpgradeService {
    /**
     * Child id to parent id, only for nodes whose parent column is numeric.
     */
    private Map<Long,Long> idMap = new HashMap<>();
    private Map<Long,String> idNumberMap= new HashMap<>();
    /**
     * Each node's own path below /root, filled by setNodePath for the leaves to look up.
     */
    private Map<Long,String> idPathMap = new HashMap<>();
    /**
     * Rows queued for update, reported in the result log.
     */
    private int count = 0;

    private static final String ROOT_PATH = "/root";


    /**
     * 以空参数执行全路径初始化，返回是否成功
     */
    public static boolean afterExecuteSqlWithResult(){
        // The instance method does not read its four arguments, so empty strings are passed.
        UpgradeResult rs = new UpdateConfParentPlugin().afterExecuteSqlWithResult(StringUtils.getEmpty(),StringUtils.getEmpty(),StringUtils.getEmpty(),StringUtils.getEmpty());
        return rs.isSuccess();
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final DynamicObject[] cfs = CommonConfService.get4Update();
        List<DynamicObject> nodes = new ArrayList<>();
        List<DynamicObject> leaves = new ArrayList<>();
        for (DynamicObject cf : cfs) {
            final boolean isLeaf = cf.getBoolean("isleaf");
            if (isLeaf){
                leaves.add(cf);
            } else {
                nodes.add(cf);
            }
        }
        // Sized for all items; each item adds at most one (path, id) row.
        List<Object[]> paramsList = new ArrayList<>(cfs.length);

        // The maps must be complete before any path is built, because a node's parent may appear
        // later in the array.
        setNodeDataMap(nodes);
        setNodePath(nodes,paramsList);
        // Leaves go last because they read idPathMap, which setNodePath fills.
        setLeafPath(leaves,paramsList);


        String sql = "UPDATE T_MC_COMMONCONF SET FPATH = ? WHERE FID = ?";
        // A failure in the batch propagates as an exception; the result built afterwards always
        // reports success.
        DB.executeBatch(DBRoute.basedata, sql, paramsList);
        UpgradeResult ur = new UpgradeResult();
        ur.setLog("公共配置项全路径初始化完成。处理数：" + count);
        ur.setSuccess(true);
        return ur;

    }

    private void setLeafPath(List<DynamicObject> leaves, List<Object[]> paramList) {
        for (DynamicObject leaf : leaves) {
            final String leafParent = leaf.getString("parent");
            // root_id maps to 0, which idPathMap holds only if a node has id 0, so leaves directly
            // under root are skipped, as are leaves whose parent is not a node; any other
            // non-numeric parent throws NumberFormatException.
            final long leafParentId = "root_id".equals(leafParent) ? 0L : Long.parseLong(leafParent);
            final String parentPath = idPathMap.get(leafParentId);
            if (StringUtils.isEmpty(parentPath)){
                continue;
            }
            // As with nodes, a leaf's stored path ends with its parent: a parent path /a/b gives
            // /root/a/b.
            String path = ROOT_PATH + parentPath;
            paramList.add(new Object[]{path, leaf.get("id")});
            count++;
        }
    }

    private void setNodePath(List<DynamicObject> nodes, List<Object[]> paramList) {

        for (DynamicObject node : nodes) {
            final String parent = node.getString("parent");
            // A node directly under root gets just /root, since getPath(0, "") returns the empty
            // string.
            long parentId = "root_id".equals(parent) ? 0L : Long.parseLong(parent);
            String path = ROOT_PATH + getPath(parentId,StringUtils.getEmpty());
            paramList.add(new Object[]{path, node.get("id")});
            count++;
            long nodeId = node.getLong("id");
            // This path includes the node's own number, so its leaf children get their parent path
            // from here.
            idPathMap.put(nodeId,getPath(nodeId,StringUtils.getEmpty()));
        }
    }

    // 递归树
    private String getPath(long id, String currentPaths) {
        // 0 stands for root_id and ends the recursion.
        if (id == 0){
            return currentPaths;
        }
        String number = idNumberMap.get(id);
        if (StringUtils.isEmpty(number)){
            number = String.valueOf(id);
        }
        // Prepending builds the path from the top down while walking upward: for c under b under
        // a, the calls give /c, then /b/c, then /a/b/c.
        currentPaths = "/" + number + currentPaths;
        final Long parentId = idMap.get(id);
        // No entry means the parent was root_id or non-numeric, or the id is not a node, so the
        // path ends here.
        if (Objects.isNull(parentId)){
            return currentPaths;
        }
        return getPath(parentId,currentPaths);
    }


    /**
     * 设置节点数据
     */
    private void setNodeDataMap(List<DynamicObject> nodes) {
        for (DynamicObject node : nodes) {
            long id = node.getLong("id");
            String number = node.getString("number");
            String parent = node.getString("parent");

            // isNumeric keeps out root_id and any other text, so those nodes get no parent entry.
            if (StringUtils.isNumeric(parent)){
                idMap.put(id, Long.valueOf(parent));
            }
            idNumberMap.put(id,number);
        }
    }
}
