/*
 * Maintains the right-hand tree of permissions chosen for one user and mirrors the ids of its
 * nodes into the page cache under a key built from that user id. initCurrPermNodes builds the
 * starting tree from PermType and seeds the cache only if it is still empty. addPerm adds nodes
 * picked on the left tree, creating the cluster or tenant group node on first use, then merges
 * their ids into the cache. removePerm, removeTenantTreeNode and removeAllChosenNodes delete nodes
 * from the view and drop the same ids from the cache, so view and cache stay in step.
 */
package kd.bos.mc.permit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mc.permit.type.PermType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 权限管理后台模样，树操作工具类
 */
public final class PermTreeUtil {

    private final TreeView chosenTreeView;
    private final IPageCache pageCache;
    private final String pageUserId;

    //根节点id
    public static final String ROOT_NODE_ID="permit_root_node#";
    //集群管理节点id
    public static final String CLUSTER_NODE_ID="permit_cluster_node#";
    //租户管理id
    public static final String TENANT_NODE_ID="permit_tenant_node#";
    //已分配权限树根节点id
    public static final String CURR_ROOT_NODE_ID="current_root_node#";

    //租户管理下的所有子节点id
    private static final List<String> TENANT_NODE_IDS;

    static {
        // Holds every PermType code starting with "tenant" plus the tenant group id, so
        // removeTenantTreeNode can clear the whole tenant branch from both the view and the cache
        // in one call.
        List<String> collect = Arrays.stream(PermType.values()).filter(t -> t.getCode().startsWith("tenant")).map(PermType::getCode).collect(Collectors.toList());
        collect.add(TENANT_NODE_ID);
        TENANT_NODE_IDS = collect;
    }
    //集群和租户管理下的所有子节点的id
    private static final List<String> CLUSTER_TENANT_NODE_IDS;

    static {
        // Holds every PermType code plus both group ids, so removeAllChosenNodes empties
        // everything under the right root while keeping the root itself.
        List<String> clusterTenantNodes = Arrays.stream(PermType.values()).map(PermType::getCode).collect(Collectors.toList());
        clusterTenantNodes.add(TENANT_NODE_ID);
        clusterTenantNodes.add(CLUSTER_NODE_ID);
        CLUSTER_TENANT_NODE_IDS = clusterTenantNodes;
    }

    /**
     * The user id only feeds the cache key, so instances for different users on one page never
     * share cached selections.
     */
    public PermTreeUtil(String pageUserId, IPageCache pageCache,TreeView chosenTreeView){
        this.pageUserId=pageUserId;
        this.pageCache = pageCache;
        this.chosenTreeView=chosenTreeView;
    }

    public static TreeNode createRootNode(){
        return new TreeNode("",ROOT_NODE_ID,"功能权限",false);
    }

    public static TreeNode createClusterNode(){
        return new TreeNode(ROOT_NODE_ID,CLUSTER_NODE_ID,"集群管理",true);
    }

    public static TreeNode createTenantNode(){
        return new TreeNode(ROOT_NODE_ID,TENANT_NODE_ID,"租户管理",true);
    }

    public static TreeNode createCurrRootNode(){
        return new TreeNode("",CURR_ROOT_NODE_ID,"已分配",false);
    }

    /**
     * 初始化已分配节点，并设置缓存数据
     */
    public void initCurrPermNodes(List<String> nodes){
        // The whole assigned tree comes from PermType.toTreeNode; the three expand calls open the
        // right root and both group nodes by their fixed ids.
        TreeNode root=getRightTreeNode(nodes);
        chosenTreeView.addNode(root);
        chosenTreeView.expand(CURR_ROOT_NODE_ID);
        chosenTreeView.expand(CLUSTER_NODE_ID);
        chosenTreeView.expand(TENANT_NODE_ID);

        List<TreeNode> children = root.getChildren();
        // The cache is written only when nothing is cached yet and the tree has children, so ids
        // already cached on this page are not overwritten by a reload.
        String json = pageCache.get(getChosenCacheKey());
        if(StringUtils.isEmpty(json)&&CollectionUtils.isNotEmpty(children)){
            List<String> allChildrenIds = getAllChildrenIds(root);
            pageCache.put(getChosenCacheKey(),SerializationUtils.toJsonString(allChildrenIds));
        }
    }

    /**
     * Walks depth-first in preorder and leaves out the start node's own id; for a root holding the
     * cluster group with child A it returns [cluster group id, A].
     */
    private List<String> getAllChildrenIds(TreeNode node){
        List<String> res=new ArrayList<>();
        List<TreeNode> children = node.getChildren();
        if(CollectionUtils.isNotEmpty(children)){
            for (TreeNode child : children) {
                res.add(child.getId());
                res.addAll(getAllChildrenIds(child));
            }
        }
        return res;
    }

    /**
     *  获得右树节点对象
     */
    private TreeNode getRightTreeNode(List<String> nodes){
        return PermType.toTreeNode(nodes);
    }

    /**
     * 新增权限节点
     */
    public void addPerm(List<Map<String,Object>> nodes){
        // The group flags start from the cache and are set the first time a group is created, so
        // each group node is added to the view at most once per call.
        List<String> cacheNodeIds = getCacheNodeIds();
        boolean containsCluster=cacheNodeIds.contains(CLUSTER_NODE_ID);
        boolean containsTenant=cacheNodeIds.contains(TENANT_NODE_ID);

        for (Map<String, Object> node : nodes) {
            //跳过根节点
            String id = (String) node.get("id");
            if(ROOT_NODE_ID.equals(id)){
                continue;
            }
            String parentId = (String) node.get("parentid");
            String text = (String) node.get("text");

            // Example: node X with parentid equal to CLUSTER_NODE_ID and no cached cluster group
            // adds the cluster group under the right root, then X under it; a second cluster child
            // takes the plain branch.
            if(!containsCluster&&CLUSTER_NODE_ID.equals(parentId)) {
                //右侧树中添加集群管理节点
                containsCluster=true;
                TreeNode treeNode=new TreeNode(CURR_ROOT_NODE_ID,CLUSTER_NODE_ID,"集群管理",false);
                treeNode.setIsOpened(true);
                TreeNode childNode=new TreeNode(parentId,id,text,false);
                chosenTreeView.addNode(treeNode);
                chosenTreeView.addNode(childNode);
            }else if(!containsTenant&&TENANT_NODE_ID.equals(parentId)) {
                //右侧树中添加租户管理节点
                containsTenant=true;
                TreeNode treeNode=new TreeNode(CURR_ROOT_NODE_ID,TENANT_NODE_ID,"租户管理",false);
                treeNode.setIsOpened(true);
                TreeNode childNode=new TreeNode(parentId,id,text,false);
                chosenTreeView.addNode(treeNode);
                chosenTreeView.addNode(childNode);
            }else {
                TreeNode treeNode=new TreeNode(parentId,id,text,false);
                chosenTreeView.addNode(treeNode);
            }
            //取消勾选该节点
            chosenTreeView.uncheckNode(id);
        }
        // Every id in nodes is merged into the cache, including the root id that the loop above
        // leaves out of the view.
        setRightTreeNodeToPageCache(nodes);
    }

    public List<String> getCacheNodeIds(){
        String key=getChosenCacheKey();
        String json = pageCache.get(key);
        if(StringUtils.isNotEmpty(json)){
            // The cached JSON is read back as a raw List, so elements are whatever the serializer
            // produced; with no cached value a new empty list is returned.
            return SerializationUtils.fromJsonString(json, List.class);
        }
        return new ArrayList<>(0);
    }

    /**
     * 移除勾选的权限节点
     */
    public void removePerm() {
        List<String> selectedNodes = chosenTreeView.getTreeState().getSelectedNodeId();
        // Keeps the right root out of the delete list so it stays even when selected; the cache is
        // cleared before the view nodes are deleted.
        selectedNodes.removeIf(id-> CURR_ROOT_NODE_ID.equals(id));
        clearPageCache(selectedNodes);
        chosenTreeView.deleteNodes(selectedNodes);
    }

    private String getChosenCacheKey(){
        return "userChosenTreeId#"+pageUserId;
    }

    private void setRightTreeNodeToPageCache(List<Map<String,Object>> selectedNodes){
        String key = getChosenCacheKey();
        String json = pageCache.get(key);
        // The first write stores the ids as given, duplicates included; later writes append only
        // ids not yet cached and keep order, so cache [a,b] plus nodes [b,c] becomes [a,b,c].
        if(StringUtils.isEmpty(json)){
            List<String> ids = selectedNodes.stream().map(n -> (String) n.get("id")).collect(Collectors.toList());
            pageCache.put(key, SerializationUtils.toJsonString(ids));
        }else{
            List<String> cacheIds = SerializationUtils.fromJsonString(json, List.class);
            List<String> newNodes = selectedNodes.stream().filter(n -> !cacheIds.contains(String.valueOf(n.get("id")))).map(n -> (String) n.get("id")).collect(Collectors.toList());
            cacheIds.addAll(newNodes);
            pageCache.put(key, SerializationUtils.toJsonString(cacheIds));
        }
    }

    public void removeTenantTreeNode() {
        chosenTreeView.deleteNodes(TENANT_NODE_IDS);
        clearPageCache(TENANT_NODE_IDS);
    }

    public void removeAllChosenNodes() {
        chosenTreeView.deleteNodes(CLUSTER_TENANT_NODE_IDS);
        clearPageCache(CLUSTER_TENANT_NODE_IDS);
    }

    private void clearPageCache(List<String> nodeIds){
        String key= getChosenCacheKey();
        String json = pageCache.get(key);
        // Does nothing when no cache exists yet; otherwise rewrites it without any id contained in
        // nodeIds.
        if(StringUtils.isNotEmpty(json)){
            List<String> cacheIds = SerializationUtils.fromJsonString(json, List.class);
            cacheIds.removeIf(nodeIds::contains);
            pageCache.put(key, SerializationUtils.toJsonString(cacheIds));
        }
    }

}
