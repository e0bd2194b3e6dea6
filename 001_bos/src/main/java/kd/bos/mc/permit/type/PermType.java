/*
 * Lists the assignable operations, each with a code and display text, and builds permission trees
 * from them. Tree building puts each type under a cluster node or a tenant node by whether its
 * code starts with "cluster" or "tenant", in declaration order. getTreeNodes builds a tree of
 * every type. toTreeNode builds a tree of only the assigned types and leaves out any group that
 * ends up empty.
 */
package kd.bos.mc.permit.type;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mc.permit.PermTreeUtil;

/**
 * 功能权限，编码以所属的管理对象(cluster/tenant)开头
 */
public enum PermType {
    CLUSTER_VIEW("cluster#view", "查看"),
    CLUSTER_MODIFY("cluster#modify", "修改"),
    CLUSTER_DELETE("cluster#delete", "删除"),
    CLUSTER_DEPLOY("cluster#deploy", "发布"),
    CLUSTER_UPDATE("cluster#update", "升级"),
    CLUSTER_BROADCAST("cluster#broadcast", "消息广播"),
    TENANT_VIEW("tenant#view", "查看"),
    TENANT_MODIFY("tenant#modify", "修改");

    private static final String CLUSTER = "cluster";
    private static final String TENANT = "tenant";

    private final String code;
    private final String desc;

    PermType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * 权限编码转为描述，以逗号分隔
     */
    public static String getDescFromCode(List<String> codes) {
        List<String> descs = new ArrayList<>(codes.size());
        for (PermType type : values()) {
            // Iterates the enum rather than the input, so output follows declaration order and
            // unknown or repeated codes are dropped. For example, ["tenant#modify",
            // "cluster#view"] gives 查看,修改.
            if (codes.contains(type.code)) {
                descs.add(type.desc);
            }
        }
        return String.join(",", descs);
    }

    /**
     * 已分配权限树
     *
     * @param codes 已分配的权限编码
     */
    public static TreeNode toTreeNode(List<String> codes) {
        TreeNode root = PermTreeUtil.createCurrRootNode();
        TreeNode cluster = new TreeNode(PermTreeUtil.CURR_ROOT_NODE_ID, PermTreeUtil.CLUSTER_NODE_ID, "集群管理", false);
        TreeNode tenant = new TreeNode(PermTreeUtil.CURR_ROOT_NODE_ID, PermTreeUtil.TENANT_NODE_ID, "租户管理", false);
        addChildren(cluster, CLUSTER, codes);
        addChildren(tenant, TENANT, codes);
        // Empty groups are skipped, so the assigned tree shows only groups holding at least one
        // permission.
        if (cluster.getChildren() != null && !cluster.getChildren().isEmpty()) {
            root.addChild(cluster);
        }
        if (tenant.getChildren() != null && !tenant.getChildren().isEmpty()) {
            root.addChild(tenant);
        }
        return root;
    }

    /**
     * 可分配的全部权限树
     */
    public static TreeNode getTreeNodes() {
        TreeNode root = PermTreeUtil.createRootNode();
        TreeNode cluster = PermTreeUtil.createClusterNode();
        TreeNode tenant = PermTreeUtil.createTenantNode();
        addChildren(cluster, CLUSTER, null);
        addChildren(tenant, TENANT, null);
        root.addChild(cluster);
        root.addChild(tenant);
        return root;
    }

    private static void addChildren(TreeNode parent, String prefix, List<String> codes) {
        for (PermType type : values()) {
            // A null codes list means no filter, while an empty list adds no children.
            if (type.code.startsWith(prefix) && (codes == null || codes.contains(type.code))) {
                parent.addChild(new TreeNode(parent.getId(), type.code, type.desc, false));
            }
        }
    }
}
