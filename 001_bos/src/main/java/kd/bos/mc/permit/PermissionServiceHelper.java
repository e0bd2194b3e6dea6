/*
 * Resolves the current user's permissions by passing the id from UserUtils.getUserId() to
 * PermissionService for each query. The operation checks go through match, which grants everything
 * to any user that UserUtils does not report as a normal user. For everyone else, match asks
 * PermissionService about the given entity and the permission code. Cluster checks pass the
 * cluster entity, and the tenant check passes the tenant entity.
 */
package kd.bos.mc.permit;

import java.util.List;

import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.utils.UserUtils;

/**
 * 当前用户的权限判断，管理员及未启用权限控制时拥有全部操作权限
 */
public final class PermissionServiceHelper {

    private static final String ENTITY_CLUSTER = "mc_environment_entity";
    private static final String ENTITY_TENANT = "mc_tenants";

    private PermissionServiceHelper() {
    }

    /**
     * 是否拥有任一集群或租户权限
     */
    public static boolean hasPerm() {
        // Short-circuits, so the tenant list is fetched only when the cluster list is empty.
        return !getClusterPerm().isEmpty() || !getTenantPerm().isEmpty();
    }

    /**
     * 已授权的集群id
     */
    public static List<Long> getClusterPerm() {
        return PermissionService.getClusterPerm(UserUtils.getUserId());
    }

    /**
     * 已授权的租户id
     */
    public static List<Long> getTenantPerm() {
        return PermissionService.getTenantPerm(UserUtils.getUserId());
    }

    public static List<String> getClusterPermDetail() {
        return PermissionService.getClusterPermDetail(UserUtils.getUserId());
    }

    public static List<String> getTenantPermDetail() {
        return PermissionService.getTenantPermDetail(UserUtils.getUserId());
    }

    public static boolean clusterView() {
        return match(ENTITY_CLUSTER, PermType.CLUSTER_VIEW);
    }

    public static boolean clusterModify() {
        return match(ENTITY_CLUSTER, PermType.CLUSTER_MODIFY);
    }

    public static boolean clusterDelete() {
        return match(ENTITY_CLUSTER, PermType.CLUSTER_DELETE);
    }

    public static boolean clusterDeploy() {
        return match(ENTITY_CLUSTER, PermType.CLUSTER_DEPLOY);
    }

    public static boolean clusterUpdate() {
        return match(ENTITY_CLUSTER, PermType.CLUSTER_UPDATE);
    }

    public static boolean clusterBroadcast() {
        return match(ENTITY_CLUSTER, PermType.CLUSTER_BROADCAST);
    }

    public static boolean tenantModify() {
        return match(ENTITY_TENANT, PermType.TENANT_MODIFY);
    }

    private static boolean match(String entity, PermType permType) {
        // Checked first, so non-normal users never reach the PermissionService lookup.
        if (!UserUtils.isNormalUser()) {
            return true;
        }
        return PermissionService.match(UserUtils.getUserId(), entity, permType.getCode());
    }
}
