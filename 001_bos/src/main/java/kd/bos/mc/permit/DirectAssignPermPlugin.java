/*
 * Lets an administrator view and edit one user's permissions: which clusters and tenants the user
 * may manage, and which operation nodes from a permission tree are granted. The user id comes from
 * the form's custom parameter "userId". On creation the plugin fills in the user's details, loads
 * the granted clusters and tenants into two entry grids, passes the granted tree node ids to
 * PermTreeUtil, and builds the tree of assignable permissions. Cluster and tenant pickers are list
 * forms whose results come back through closedCallBack, after which the assignable tree is rebuilt
 * and chosen nodes are trimmed. State that must outlive a request (previous cluster choice,
 * related clusters waiting for removal, chosen tree nodes) lives in the page cache, and saving
 * validates the chosen operations against the grids before writing through PermissionService.
 */
package kd.bos.mc.permit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.mode.User;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The TreeNodeQueryListener callback is left empty because initPermAssignTree adds the whole tree
 * at once, so no children are ever fetched lazily.
 */
public class DirectAssignPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {
    public static final String BTN_SAVE = "btnsave";
    public static final String USERNAME = "usernumber";
    public static final String USER_TRUE_NAME = "name";
    public static final String PHONE = "phone";

    /**
     * TREE_ASSIGN_PERM holds the permissions that can be granted, while TREE_HAS_PERM is handed to
     * PermTreeUtil as the tree of already chosen permissions.
     */
    public static final String TREE_ASSIGN_PERM = "treeviewap";
    public static final String TREE_HAS_PERM = "treeviewap1";
    public static final String BTN_ADD_PERM = "btnadd";
    public static final String BTN_REMOVE_PERM = "btnremove";

    public static final String ENTRYENTITY_CLUSTER = "entryentity";
    public static final String ENTRYENTITY_TENANT = "entryentity1";

    private static final String FIELD_CLUSTER_ID = "clusterid";
    private static final String FIELD_CLUSTER_NUMBER = "textfield1";
    private static final String FIELD_CLUSTER_NAME = "textfield2";

    /**
     * Tenant rows also carry the name and number of their owning cluster, filled from the tenant's
     * "cluster" reference in setTenantEntryView.
     */
    private static final String FIELD_TENANT_ID = "tenantid";
    private static final String FIELD_TENANT_NUMBER = "textfield3";
    private static final String FIELD_TENANT_NAME = "textfield4";
    private static final String FIELD_BELONG_CLUSTER_NAME = "textfield5";
    private static final String FIELD_BELONG_CLUSTER_NUMBER = "textfield";

    /**
     * Both fields are reassigned in initialize, so every handler below can use them without null
     * checks.
     */
    private TreeView permitAssignTree;
    private PermTreeUtil permTreeUtil;

    /**
     * Action ids passed to CloseCallBack; closedCallBack switches on them to tell which picker was
     * closed.
     */
    private static final String CALLBACK_CLUSTER_F7 = "cb_clusterf7";
    private static final String CALLBACK_TENANT_F7 = "cb_tenantf7";

    /**
     * Order matters: initHasPermTree must run before loadData because loadPermDetail uses
     * permTreeUtil, and loadData must run before initPermAssignTree because the tree drops
     * branches whose entry grid is empty.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        // 1. 查询当前用户的基本信息
        setUserInfo();
        // 2. 加载当前用户的权限数据
        initHasPermTree();
        loadData();
        // 3. 控制需要的分配权限内容
        initPermAssignTree();

        initListeners();
    }

    /**
     * Long.parseLong throws NumberFormatException if the "userId" custom parameter is missing or
     * not numeric, so the form needs it to open.
     */
    private void loadData() {
        long userId = _getPageUserId();
        loadPerm(userId);
        loadPermDetail(userId);
    }

    /**
     * if delete cluster,check whether depend on some tenant that is permitted.
     * if has assign tenants permit,user can't delete the cluster
     *
     * @param args the source operation
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "deleteclusterentry" delete is inspected; any other operation passes through
        // untouched.
        Object source = args.getSource();
        if (source instanceof DeleteEntry) {
            String key = ((DeleteEntry) source).getOperateKey();
            if ("deleteclusterentry".equals(key)) {
                Long[] selectedClusterRows = getSelectedClusterRows();
                //1. 判断选中的集群是被授权租户所依赖，否则不能删除
                List<String> dependOnTenant = getDependOnTenant(selectedClusterRows);
                // Cancelling keeps the selected cluster rows whenever a granted tenant belongs to
                // one of them, and the notification lists those tenant names.
                if (!dependOnTenant.isEmpty()) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            String.format("存在已授权租户对选择集群存在引用关系，请先删除已授权租户：%s。", dependOnTenant));
                }
                //2. 查找相关群组中的集群
                List<Long> relatedBGCluster = EnvironmentService.getRelatedBGCluster(selectedClusterRows);
                this.getPageCache().put("relatedBGCluster", SerializationUtils.toJsonString(relatedBGCluster));
            }
        }
    }

    /**
     * Converts the grid's selected row indexes into cluster ids by reading the clusterid column of
     * each selected row.
     */
    private Long[] getSelectedClusterRows() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_CLUSTER);
        int[] selectRows = entryGrid.getSelectRows();
        return Arrays.stream(selectRows)
                .mapToObj(i -> (Long) (this.getModel().getValue("clusterid", i)))
                .toArray(Long[]::new);
    }

    /**
     * 获取被当前所选集群中的租户所依赖的租户
     *
     * @param selectedClusterRows 所选集群id
     */
    private List<String> getDependOnTenant(Long[] selectedClusterRows) {
        //1. 获取租户id
        List<Long> tenantIds = TenantService.getTenantIds(selectedClusterRows);
        //2. 获取已授权租户
        List<Long> tenantInnerIds = this.getTenantInnerIds();
        //3. 找出已授权租户中是租户依赖的集群的租户
        tenantIds.retainAll(tenantInnerIds);
        // retainAll leaves the intersection: tenants {1,2,3} on the clusters and granted tenants
        // {2,5} give {2}, and the name of the tenant row with id 2 is returned.
        if (tenantIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        } else {
            return this.getModel().getEntryEntity(ENTRYENTITY_TENANT).stream()
                    .filter(o -> tenantIds.contains(o.getLong(FIELD_TENANT_ID)))
                    .map(o -> o.getString(FIELD_TENANT_NAME))
                    .collect(Collectors.toList());
        }
    }

    /**
     * An empty id list leaves the grid as it is; otherwise the grid is cleared and rebuilt from
     * the query, filled between beginInit and endInit and refreshed once at the end.
     */
    private void setClusterEntryView(List<Long> ids) {
        if (!ids.isEmpty()) {
            // try-with-resources closes the DataSet even if filling a row fails.
            try (DataSet clusterDataSet = EnvironmentService.getClusterName(ids)) {
                this.getModel().deleteEntryData(ENTRYENTITY_CLUSTER);
                this.getModel().beginInit();
                while (clusterDataSet.hasNext()) {
                    Row next = clusterDataSet.next();
                    int i = this.getModel().createNewEntryRow(ENTRYENTITY_CLUSTER);
                    this.getModel().setValue(FIELD_CLUSTER_NUMBER, next.getString("number"), i);
                    this.getModel().setValue(FIELD_CLUSTER_NAME, next.getString("name"), i);
                    this.getModel().setValue(FIELD_CLUSTER_ID, next.getLong("id"), i);
                }
                this.getModel().endInit();
                this.getView().updateView(ENTRYENTITY_CLUSTER);
            }
        }
    }

    /**
     * Same replace-all pattern as setClusterEntryView; rows follow the iteration order of the map
     * returned by TenantService.getTenantName.
     */
    private void setTenantEntryView(List<Long> ids) {
        if (!ids.isEmpty()) {
            Map<Object, DynamicObject> tenantData = TenantService.getTenantName(ids);
            this.getModel().deleteEntryData(ENTRYENTITY_TENANT);
            this.getModel().beginInit();
            for (DynamicObject value : tenantData.values()) {
                int i = this.getModel().createNewEntryRow(ENTRYENTITY_TENANT);
                this.getModel().setValue(FIELD_TENANT_NUMBER, value.getString("billno"), i);
                this.getModel().setValue(FIELD_TENANT_NAME, value.getString("name"), i);
                this.getModel().setValue(FIELD_TENANT_ID, value.getLong("id"), i);
                DynamicObject clusterObj = value.getDynamicObject("cluster");
                // Assumes every tenant has a cluster reference, since getDynamicObject("cluster")
                // is dereferenced directly.
                this.getModel().setValue(FIELD_BELONG_CLUSTER_NAME, clusterObj.getString("name"), i);
                this.getModel().setValue(FIELD_BELONG_CLUSTER_NUMBER, clusterObj.getString("number"), i);
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY_TENANT);
        }
    }

    /**
     * Both id lists are loaded before either grid is rebuilt; an empty list leaves its grid
     * unchanged.
     */
    private void loadPerm(long userId) {
        // 1. 查询集群权限
        List<Long> clusterIds = PermissionService.loadCusterPerm(userId);
        // 2. 查询租户权限
        List<Long> tenantIds = PermissionService.loadTenantPerm(userId);
        // 3. 设置entry实体
        setClusterEntryView(clusterIds);
        setTenantEntryView(tenantIds);
    }

    /**
     * The granted operation node ids go to permTreeUtil, which shows them as the user's current
     * permissions.
     */
    private void loadPermDetail(long userId) {
        List<String> treeNodeIds = PermissionService.loadPermDetail(userId);
        permTreeUtil.initCurrPermNodes(treeNodeIds);
    }

    /**
     * Returns the raw string, which the cache-key helpers also use so each user's cached state is
     * kept apart.
     */
    private String getPageUserId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("userId");
    }

    private long _getPageUserId() {
        return Long.parseLong(getPageUserId());
    }

    private void setUserInfo() {
        long userId = Long.parseLong(this.getPageUserId());
        User user = UserUtils.getUser(userId);
        this.getModel().setValue(USERNAME, user.getName());
        this.getModel().setValue(USER_TRUE_NAME, user.getTrueName());
        this.getModel().setValue(PHONE, user.getPhone());
    }

    /**
     * Binds the assignable tree control and builds a PermTreeUtil around the chosen tree, so
     * doAddPerm and doRemovePerm find both ready.
     */
    @Override
    public void initialize() {
        permitAssignTree = this.getControl(TREE_ASSIGN_PERM);
        initHasPermTree();
    }

    /**
     * Only the save button is handled, and it saves only when saveValidate returns true.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                if (saveValidate()) {
                    doSave();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Validators run in list order and the first failure stops the chain, so at most one
     * notification is shown.
     */
    private boolean saveValidate() {
        List<Validator> validChain = new LinkedList<>();
        List<String> chosenTreeNode = getChosenTreeNode();
        validChain.add(() -> {
            // A grid with rows needs at least one chosen node with the matching prefix: with
            // cluster rows present and only "tenant…" nodes chosen, the first message appears;
            // empty grids skip their check.
            if (!isClusterEntityEmpty() && getClusterOp(chosenTreeNode).isEmpty()) {
                this.getView().showTipNotification("请对用户授予集群管理相关权限。");
                return false;
            }
            if (!isTenantEntityEmpty() && getTenantOp(chosenTreeNode).isEmpty()) {
                this.getView().showTipNotification("请对用户授予租户管理相关权限。");
                return false;
            }
            return true;
        });
        validChain.add(() -> {
            // Once some operations exist, the specific view code of PermType must also be among
            // them for each non-empty grid.
            if (!isClusterEntityEmpty() && !containsClusterView(chosenTreeNode)) {
                this.getView().showTipNotification("请对用户授予[集群管理]->[查看]权限。");
                return false;
            }
            if (!isTenantEntityEmpty() && !containsTenantView(chosenTreeNode)) {
                this.getView().showTipNotification("请对用户授予[租户管理]->[查看]权限。");
                return false;
            }
            return true;
        });
        for (Validator validator : validChain) {
            if (!validator.doValidate()) {
                return false;
            }
        }
        return true;
    }

    private boolean containsTenantView(List<String> chosenTreeNode) {
        return chosenTreeNode.contains(PermType.TENANT_VIEW.getCode());
    }

    private boolean containsClusterView(List<String> chosenTreeNode) {
        return chosenTreeNode.contains(PermType.CLUSTER_VIEW.getCode());
    }

    /**
     * After any operation the assignable tree is rebuilt and chosen nodes trimmed, because the
     * operation may have emptied a grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Donothing) {
            String opKey = ((Donothing) source).getOperateKey();
            switch (opKey) {
                case "showclusterf7":
                    showClusterF7();
                    break;
                case "showtenantf7":
                    showTenantF7();
                    break;
                default:
                    break;
            }
        } else if (source instanceof DeleteEntry) {
            String opKey = ((DeleteEntry) source).getOperateKey();
            if ("deleteclusterentry".equals(opKey)) {
                clearRelatedCluster();
            }
        }
        initPermAssignTree();
        clearPermTree();
    }

    /**
     * Consumes the related cluster ids cached under "relatedBGCluster", deletes every cluster row
     * whose id is in that list, then removes the cache entry so a later call does nothing.
     */
    private void clearRelatedCluster() {
        List<Integer> index = new ArrayList<>();
        String relatedBGCluster = this.getPageCache().get("relatedBGCluster");
        // Nothing is cached when no cluster deletion or deselection happened, so there is nothing
        // to remove.
        if (StringUtils.isEmpty(relatedBGCluster)) {
            return;
        }
        List<Long> ids = SerializationUtils.fromJsonString(relatedBGCluster, List.class);
        DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRYENTITY_CLUSTER);
        if (col != null && !col.isEmpty()) {
            int size = col.size();
            for (int i = 0; i < size; i++) {
                if (ids.contains(col.get(i).getLong(FIELD_CLUSTER_ID))) {
                    index.add(i);
                }
            }
        }
        // When no row matches, an empty index array is passed.
        this.getModel().deleteEntryRows(ENTRYENTITY_CLUSTER, index.stream().mapToInt(Integer::valueOf).toArray());
        this.getPageCache().remove("relatedBGCluster");
    }

    private boolean isClusterEntityEmpty() {
        return this.getModel().getEntryEntity(ENTRYENTITY_CLUSTER).isEmpty();
    }

    private boolean isTenantEntityEmpty() {
        return this.getModel().getEntryEntity(ENTRYENTITY_TENANT).isEmpty();
    }

    /**
     * if tenant is empty,delete tenant related tree nodes.
     * if cluster is empty delete all tree nodes
     */
    private void clearPermTree() {
        // Tenant nodes go first; when the cluster grid is also empty every chosen node is removed
        // anyway.
        if (isTenantEntityEmpty()) {
            permTreeUtil.removeTenantTreeNode();
        }
        if (isClusterEntityEmpty()) {
            permTreeUtil.removeAllChosenNodes();
        }
    }

    /**
     * Tenants can be picked only from clusters already in the cluster grid; the list is filtered
     * to their tenant ids and the current tenant rows are preselected.
     */
    private void showTenantF7() {
        Long[] selectedCluster = getSelectedCluster();
        if (ArrayUtils.isEmpty(selectedCluster)) {
            this.getView().showTipNotification("请先选择需要授权的集群。");
            return;
        }
        List<Long> tenantIds = TenantService.getTenantIds(selectedCluster);
        ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_tenants", true, 2);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY_TENANT);
        Long[] selectedIds = entryEntity.stream()
                .map(o -> o.getLong(FIELD_TENANT_ID))
                .toArray(Long[]::new);
        lsp.setSelectedRows(selectedIds);
        lsp.getListFilterParameter().setFilter(new QFilter("id", "in", tenantIds));
        lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_TENANT_F7));
        this.getView().showForm(lsp);
    }

    /**
     * The current cluster ids are cached before the list opens, so closedCallBack can work out
     * which clusters the user deselected; only enabled clusters are offered.
     */
    private void showClusterF7() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_environment_entity", true, 2);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY_CLUSTER);
        Long[] selectedIds = entryEntity.stream().map(o -> o.getLong(FIELD_CLUSTER_ID)).toArray(Long[]::new);
        this.getPageCache().put(getChosenClusterCacheKey(), SerializationUtils.toJsonString(Arrays.asList(selectedIds)));
        ListFilterParameter filters = lsp.getListFilterParameter();
        filters.getQFilters().add(new QFilter("enable", "=", Boolean.TRUE));
        lsp.setSelectedRows(selectedIds);
        lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CLUSTER_F7));
        this.getView().showForm(lsp);
    }

    private Long[] getSelectedCluster() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY_CLUSTER);
        return entryEntity.stream().map(o -> o.getLong(FIELD_CLUSTER_ID)).toArray(Long[]::new);
    }

    /**
     * An empty picker result returns early, skipping the tree rebuild at the end of this method.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            case CALLBACK_CLUSTER_F7: {
                ListSelectedRowCollection clusterCol = (ListSelectedRowCollection) event.getReturnData();
                if (CollectionUtils.isEmpty(clusterCol)) {
                    return;
                }
                List<Long> cbClusterIds = clusterCol.stream()
                        .map(r -> (Long) r.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                // oldClusterIds ends up as the deselected clusters: cached [1,2] and returned
                // [2,3] leave [1].
                List<Long> oldClusterIds = getChosenClusterIds();
                oldClusterIds.removeAll(cbClusterIds);
                // If a granted tenant depends on a deselected cluster, a notification is shown and
                // the grid stays unchanged, but the tree is still rebuilt after the switch.
                if (!oldClusterIds.isEmpty()) {
                    //1. 判断选中的集群是被授权租户所依赖，否则不能切换
                    List<Long> copyOldClusterIds = new ArrayList<>(oldClusterIds);
                    List<String> depend = getDependOnTenant(copyOldClusterIds.toArray(new Long[0]));
                    if (!depend.isEmpty()) {
                        this.getView().showTipNotification(
                                String.format("存在已授权租户对选择集群存在引用关系，请先删除已授权租户：%s。", depend));
                        break;
                    }
                }
                // Ids returned by getGreenClusterIds for the chosen clusters are appended, so the
                // rebuilt grid lists them as well.
                List<Long> greenClusterIds = EnvironmentService.getGreenClusterIds(cbClusterIds);
                cbClusterIds.addAll(greenClusterIds);
                setClusterEntryView(cbClusterIds);
                // After the grid is rebuilt, clusters related to the deselected ones are cached
                // and removed straight away through clearRelatedCluster.
                if (!oldClusterIds.isEmpty()) {
                    //2. 查找相关群组中的集群
                    List<Long> relatedBGCluster = EnvironmentService.getRelatedBGCluster(oldClusterIds.toArray(new Long[0]));
                    this.getPageCache().put("relatedBGCluster", SerializationUtils.toJsonString(relatedBGCluster));
                    clearRelatedCluster();
                }
                break;
            }
            // The tenant grid is replaced by the picker selection; dependency checks apply only to
            // cluster changes.
            case CALLBACK_TENANT_F7: {
                ListSelectedRowCollection tenantCol = (ListSelectedRowCollection) event.getReturnData();
                if (CollectionUtils.isEmpty(tenantCol)) {
                    return;
                }
                List<Long> ids = tenantCol.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
                setTenantEntryView(ids);
                break;
            }
            default:
                break;
        }
        initPermAssignTree();
        clearPermTree();
    }

    /**
     * Returns the snapshot taken in showClusterF7, or an empty list if the cluster picker was
     * never opened.
     */
    private List<Long> getChosenClusterIds() {
        String s = this.getPageCache().get(getChosenClusterCacheKey());
        if (StringUtils.isNotEmpty(s)) {
            return SerializationUtils.fromJsonString(s, List.class);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * The nodes selected in the assignable tree go to permTreeUtil, which adds them to the chosen
     * permissions.
     */
    private void doAddPerm() {
        List<Map<String, Object>> selectedNodes = permitAssignTree.getTreeState().getSelectedNodes();
        permTreeUtil.addPerm(selectedNodes);
    }

    private String getChosenClusterCacheKey() {
        return "chosenClusterIds#" + getPageUserId();
    }

    /**
     * The chosen tree node list is read from this per-user key; PermTreeUtil is built with the
     * same page cache and user id.
     */
    private String getChosenCacheKey() {
        return "userChosenTreeId#" + getPageUserId();
    }

    private void doRemovePerm() {
        permTreeUtil.removePerm();
    }

    /**
     * Saves the current grid ids and the chosen nodes, split into cluster and tenant operations by
     * their id prefix.
     */
    private void doSave() {
        long userId = _getPageUserId();
        List<String> chosenTreeNode = getChosenTreeNode();
        PermissionService.save(userId, getClusterInnerIds(), getTenantInnerIds(), getClusterOp(chosenTreeNode), getTenantOp(chosenTreeNode));
        this.getView().showSuccessNotification("保存成功");
    }

    /**
     * Chosen node ids that start with neither "tenant" nor "cluster" are not passed to
     * PermissionService.save.
     */
    private List<String> getTenantOp(List<String> ids) {
        return ids.stream().filter(s -> s.startsWith("tenant")).collect(Collectors.toList());
    }

    private List<String> getClusterOp(List<String> ids) {
        return ids.stream().filter(s -> s.startsWith("cluster")).collect(Collectors.toList());
    }

    /**
     * Returns a new empty list when nothing is cached, so callers can always stream over the
     * result.
     */
    private List<String> getChosenTreeNode() {
        List<String> opList = new ArrayList<>(16);
        String key = getChosenCacheKey();
        String json = this.getPageCache().get(key);
        if (StringUtils.isNotEmpty(json)) {
            return SerializationUtils.fromJsonString(json, List.class);
        }
        return opList;
    }

    private List<Long> getTenantInnerIds() {
        return getEntityInnerIds(ENTRYENTITY_TENANT, FIELD_TENANT_ID);
    }

    private List<Long> getClusterInnerIds() {
        return getEntityInnerIds(ENTRYENTITY_CLUSTER, FIELD_CLUSTER_ID);
    }

    /**
     * Reads the id column of every row in the named entry grid, in row order.
     */
    private List<Long> getEntityInnerIds(String entityName, String columnName) {
        DynamicObjectCollection col = this.getModel().getEntryEntity(entityName);
        return col.stream().map(o -> o.getLong(columnName)).collect(Collectors.toList());
    }

    /**
     * Toolbar clicks are routed to itemClick; the add and remove buttons get their own listeners.
     */
    @Override
    public void registerListener(EventObject event) {
        this.addItemClickListeners("toolbarap");
        initListeners();
    }

    /**
     * Anonymous listeners forward button clicks to doAddPerm and doRemovePerm, which both rely on
     * fields set in initialize.
     */
    private void initListeners() {
        Button addPerm = this.getControl(BTN_ADD_PERM);
        addPerm.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                doAddPerm();
            }
        });

        Button removePerm = this.getControl(BTN_REMOVE_PERM);
        removePerm.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                doRemovePerm();
            }
        });
    }

    /**
     * A new PermTreeUtil is built on each call, bound to the current page cache and the
     * chosen-permissions tree.
     */
    private void initHasPermTree() {
        TreeView permitChosenTree = this.getControl(TREE_HAS_PERM);
        permTreeUtil = new PermTreeUtil(getPageUserId(), this.getPageCache(), permitChosenTree);
    }

    /**
     * Starts from the full tree of PermType, drops the cluster branch when no clusters are listed
     * and the tenant branch when no tenants are, then replaces the control's nodes and expands the
     * root and both branches.
     */
    private void initPermAssignTree() {
        TreeNode rootNode = PermType.getTreeNodes();
        List<TreeNode> childNodes = rootNode.getChildren();
        DynamicObjectCollection entryTenant = this.getModel().getEntryEntity(ENTRYENTITY_TENANT);
        childNodes.removeIf(node ->
                (isClusterEntityEmpty() && "permit_cluster_node#".equals(node.getId()))
                        || (entryTenant.isEmpty() && "permit_tenant_node#".equals(node.getId()))
        );

        permitAssignTree.deleteAllNodes();
        permitAssignTree.addNode(rootNode);
        permitAssignTree.expand("permit_root_node#");
        permitAssignTree.expand("permit_cluster_node#");
        permitAssignTree.expand("permit_tenant_node#");
        permitAssignTree.addTreeNodeQueryListener(this);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    /**
     * Each validator shows its own notification before returning false, and saveValidate stops at
     * the first false.
     */
    interface Validator {
        boolean doValidate();
    }
}
