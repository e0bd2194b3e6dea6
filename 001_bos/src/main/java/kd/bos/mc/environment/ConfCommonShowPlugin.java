/*
 * Drives a form that edits a tree of common configuration records. Non-leaf records are shown in
 * the tree view, and the leaves under the selected node are edited as rows of one entry grid.
 * State between requests lives in the page cache as plain strings or JSON: the serialized tree
 * root, the id-to-number and id-to-parent maps, the selected node and its parent, the search keys,
 * the leaf ids last shown and a dirty flag. Each updateView runs beforeBindData, which rebuilds
 * the tree and reloads the selected node's leaves, so most handlers change the cache and then
 * refresh. Import and export move the whole table through an Excel sheet, with values passed
 * through Encrypters.
 */
package kd.bos.mc.environment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mc.Constants;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.upgrade.UpdateConfParentPlugin;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.export.ListExporter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;

/**
 * @describe 公共配置页面
 */
public class ConfCommonShowPlugin extends AbstractFormPlugin implements TreeNodeClickListener, UploadListener {
    /**
     * Toolbar item and button keys; they also serve as confirm and close callback ids, so
     * confirmCallBack switches on these same strings.
     */
    private static final String BUTTON_CREATE = "newentry";
    private static final String BUTTON_DELETE = "deleteentry";
    private static final String BUTTON_SAVE = "save";
    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_NODE_CREATE = "baritemap";
    private static final String BUTTON_NODE_EDIT = "edit";
    private static final String BUTTON_NODE_DELETE = "delete";
    private static final String BUTTON_IMP = "imp";
    private static final String BUTTON_EXP = "exp";

    /**
     * Control keys of the tree and of the entry grid that holds the leaves of the selected node.
     */
    private static final String TREE_VIEW = "treeviewap";
    private static final String MAIN_LIST = "entryentity";

    /**
     * The whole search filters tree nodes by number or value and also filters the leaves shown;
     * the node search filters tree nodes by number only.
     */
    private static final String WHOLE_SEARCH = "searchap";
    private static final String NODE_SEARCH = "searchap1";

    private static final String LABEL_PATH = "label_path";
    private static final String TOOLBAR_AP = "toolbarap";

    /**
     * Keys of the three log buckets that save fills, then writes as one log line per number.
     */
    private static final String LOG_CREATE = "create";
    private static final String LOG_MODIFY = "modify";
    private static final String LOG_DELETE = "delete";

    /**
     * Page cache keys; each value is a plain string or a JSON string written with
     * SerializationUtils, so every read deserializes a fresh object.
     */
    private static final String CACHE_ROOT = "common_conf_tree_root";
    private static final String CACHE_CURRENT_NODE_ID = "common_conf_current_node_id";
    private static final String CACHE_CURRENT_PARENT_ID = "common_conf_current_parent_id";
    private static final String CACHE_NEXT_NODE_ID = "common_conf_next_node_id";
    private static final String CACHE_ID_NUMBER_MAP = "common_conf_id_number_map";
    private static final String CACHE_ID_PARENT_MAP = "common_conf_id_parent_map";
    private static final String CACHE_NODES_SEARCH_KEY = "common_conf_search_node";
    private static final String CACHE_LEAVES_SEARCH_KEY = "common_conf_search_leaf";
    private static final String CACHE_LEAVES_IDS = "common_conf_leaves_ids";
    private static final String CACHE_DATA_CHANGED = "common_conf_data_changed";

    /**
     * Id of the synthetic tree root; records whose parent is this id are attached directly under
     * the root by displayTreeNode.
     */
    private static final String ROOT_ID = "root_id";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ConfCommonShowPlugin.class);

    /**
     * Wires one handler per control type: the toolbar to itemClick and upload, the three node
     * buttons to click, the tree to treeNodeClick, and both search boxes to one
     * MySearchEnterListener class that tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册 工具条事件
        addItemClickListeners(TOOLBAR_AP);
        // 注册 按钮事件
        addClickListeners(BUTTON_NODE_CREATE, BUTTON_NODE_EDIT, BUTTON_NODE_DELETE);
        // 注册 树节点点击事件
        ((TreeView) this.getControl(TREE_VIEW)).addTreeNodeClickListener(this);
        // 注册 搜索按钮事件
        ((Search) this.getControl(WHOLE_SEARCH)).addEnterListener(new MySearchEnterListener());
        ((Search) this.getControl(NODE_SEARCH)).addEnterListener(new MySearchEnterListener());
        // 注册 上传事件
        Toolbar imp = (Toolbar) this.getControl(TOOLBAR_AP);
        // The upload listener is added only when the toolbar control is found.
        if (Objects.nonNull(imp)) {
            imp.addUploadListener(this);
        }
    }

    /**
     * Runs on first show and on every updateView, so this is the one place where the tree and grid
     * are rebuilt from the cached search keys and the selected node.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 初始化公共配置项全路径
        updateConfParent();
        // 初始化树节点
        String nodeSearchKey = getPageCache().get(CACHE_NODES_SEARCH_KEY);
        String wholeSearchKey = getPageCache().get(CACHE_LEAVES_SEARCH_KEY);
        // getNodes returns the ids to show with all their ancestors, so displayTreeNode can link
        // every node to a parent that is already in its map.
        displayTreeNode(getNodes(nodeSearchKey, wholeSearchKey));
        // Before any node is selected the id is null and displayTreeLeaves returns at once,
        // leaving the grid empty.
        displayTreeLeaves(getCurrentNodeId());
    }

    /**
     * Guests lose every editing control. Import and export are then hidden for all users, so the
     * second visibility call overrides the first for those two keys.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 处理无权限用户
        this.getView().setVisible(!UserUtils.isGuestUser(),
                BUTTON_NODE_CREATE, BUTTON_NODE_EDIT, BUTTON_NODE_DELETE, BUTTON_SAVE, BUTTON_IMP, BUTTON_EXP, "buttonap", "buttonap1");
        // 处理redis缓存失效时间为session过期时间
        setRedisTimeout();
        // 隐藏导入导出按钮
        this.getView().setVisible(Boolean.FALSE, BUTTON_IMP, BUTTON_EXP);
    }

    /**
     * Handles the three node buttons; each checks the selected node's path against getFixNodes for
     * its own key before it opens the node form or asks to delete.
     */
    @Override
    public void click(EventObject eo) {
        Object source = eo.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        // 判断是否已选择配置项节点
        String nodeId = getCurrentNodeId();
        // The selected node id is only set by displayTreeLeaves, so before the first tree click
        // there is nothing to act on.
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification("请先选择节点再进行操作");
            return;
        }
        String key = ((Control) source).getKey();
        switch (key) {
            case BUTTON_NODE_CREATE:
                if (isFixedNode(key, nodeId)) {
                    this.getView().showTipNotification("不允许在该节点进行新增操作");
                    return;
                }
                // 新增
                showForm(key);
                break;
            case BUTTON_NODE_EDIT:
                if (isFixedNode(key, nodeId)) {
                    this.getView().showTipNotification("不允许在该节点进行修改操作");
                    return;
                }
                // 修改
                showForm(key);
                break;
            // The prompt names the node by its number from the cached id-number map; the deletion
            // itself waits for confirmCallBack under the same key.
            case BUTTON_NODE_DELETE:
                if (isFixedNode(key, nodeId)) {
                    this.getView().showTipNotification("不允许在该节点进行删除操作");
                    return;
                }
                // 删除节点
                this.getView().showConfirm(String.format("确认删除节点[%s]？", getIdNumberMap().get(nodeId)), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
                break;
            default:
                break;
        }
    }

    /**
     * Every confirm raised on this form lands here and is told apart by the key given to its
     * ConfirmCallBackListener; any answer other than Yes changes nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 判断是否点击确认
        if (!e.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            // Clearing the flag first lets beforeClosed pass the close that follows instead of
            // asking again.
            case BUTTON_CLOSE:
                // 未保存确认退出
                setDataChanged(false);
                this.getView().close();
                break;
            case BUTTON_SAVE:
                // 全量保存
                save();
                break;
            case BUTTON_NODE_DELETE:
                // 删除节点
                String nodeId = getCurrentNodeId();
                // The path is read before the delete and the refresh, while the cached tree still
                // holds the node.
                String path = getPath(nodeId);
                CommonConfService.deleteNode(Long.parseLong(nodeId));
                String msg = String.format("删除公共配置项节点[%s]", path);
                Tools.addLog("common_conf_entity", "删除节点", msg);
                // updateView rebuilds the tree through beforeBindData, so the deleted node drops
                // out of the tree.
                this.getView().updateView();
                this.getView().showSuccessNotification(msg + "成功");
                break;
            // treeNodeClick stored the requested node id before asking; loading it discards the
            // unsaved rows and clears the dirty flag.
            case TREE_VIEW:
                // 切换节点时，未保存确认切换
                displayTreeLeaves(getPageCache().get(CACHE_NEXT_NODE_ID));
                break;
            default:
                break;
        }
    }

    /**
     * Save validates every grid row before any write; export runs synchronously under a loading
     * mask.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case BUTTON_SAVE:
                // 全量覆盖
                // 判断是否已选择配置项节点
                String nodeId = getCurrentNodeId();
                if (StringUtils.isEmpty(nodeId)) {
                    this.getView().showTipNotification("请先选择节点再进行操作");
                    return;
                }
                // These are the ids shown when the grid was loaded. Each valid row removes its own
                // id, so the ids that remain belong to rows the user deleted. Example: cached
                // {1,2,3} with rows 1 and 3 left gives {2}.
                Set<String> deleteIds = getLeavesIds();
                boolean invalid = false;
                List<String> existedNumbers = new ArrayList<>();
                // 校验公共配置项重复和非空
                DynamicObjectCollection configs = this.getModel().getEntryEntity(MAIN_LIST);
                for (int i = 0; i < configs.size(); i++) {
                    // Row numbers in messages are 1-based, so the first grid row is reported as
                    // row 1.
                    int seq = i + 1;
                    DynamicObject data = configs.get(i);

                    String id = data.getString("id");
                    String name = data.getString("name").trim();
                    String number = data.getString("number").trim();
                    if (StringUtils.isEmpty(name) || StringUtils.isEmpty(number)) {
                        this.getView().showTipNotification(String.format("配置项第%s行，名称或编码为空，请检查", seq));
                        invalid = true;
                        break;
                    }
                    // Duplicates are checked only against rows already accepted, so of two equal
                    // numbers the later row is the one reported.
                    if (existedNumbers.contains(number)) {
                        this.getView().showTipNotification(String.format("配置项第%s行，编码[%s]重复，请检查", seq, number));
                        invalid = true;
                        break;
                    }
                    // The parent of the selected node, cached by focusCurrentNode, goes to
                    // getOtherSame with the row's number and id; a returned record is reported by
                    // its path.
                    String parentId = getPageCache().get(CACHE_CURRENT_PARENT_ID);
                    DynamicObject otherSame = CommonConfService.getOtherSame(number, true, Long.parseLong(id), parentId);
                    if (Objects.nonNull(otherSame)) {
                        String otherPath = otherSame.getString("path");
                        this.getView().showTipNotification(String.format("配置项第%s行，编码[%s]在节点[%s]下已存在，请检查", seq, number, otherPath));
                        invalid = true;
                        break;
                    }
                    existedNumbers.add(number);
                    deleteIds.remove(id);
                }
                // Validation stops at the first bad row, and nothing is saved or deleted.
                if (invalid) {
                    return;
                }
                // When rows would be deleted, the save waits for a Yes in confirmCallBack, which
                // calls save without validating again.
                if (!deleteIds.isEmpty()) {
                    this.getView().showConfirm(String.format("该操作将删除[%s]条公共配置项，请确认", deleteIds.size()), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(BUTTON_SAVE));
                    return;
                }
                save();
                break;
            // The loading mask covers the whole query, file write and download; hideLoading runs
            // in finally whether or not exp throws.
            case BUTTON_EXP:
                // 导出公共配置项
                this.getView().showLoading(new LocaleString("正在引出..."));
                try {
                    int size = exp();
                    this.getView().showSuccessNotification(String.format("引出成功，已引出公共配置[%s]项", size));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    this.getView().showErrorNotification(String.format("引出失败：%s", e.getMessage()));
                } finally {
                    this.getView().hideLoading();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded file is used.
        String url = (String) evt.getUrls()[0];
        if (StringUtils.isEmpty(url)) {
            this.getView().showErrorNotification("未获取到公共配置项文件地址，请重新上传");
            return;
        }
        this.getView().showLoading(new LocaleString("正在引入..."));
        try {
            // imp replaces the whole table; updateView then rebuilds the tree and the grid from
            // the new data.
            int size = imp(url);
            this.getView().showSuccessNotification(String.format("引入成功，已引入公共配置[%s]项", size));
            this.getView().updateView();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(String.format("引入失败：%s", e.getMessage()));
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Only the new-row operation is guarded. It is cancelled when no node is selected or when
     * getFixNodes lists the node's path for newentry.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof NewEntry)) {
            return;
        }
        String nodeId = getCurrentNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification("请先选择节点再进行操作");
            args.setCancel(true);
            return;
        }
        if (isFixedNode(BUTTON_CREATE, nodeId)) {
            this.getView().showTipNotification("不允许在该节点进行新增操作");
            args.setCancel(true);
        }
    }

    /**
     * Here only adding or deleting rows sets the dirty flag; displayTreeLeaves and save clear it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 新增或删除行后标记页面数据已修改
        if (ArrayUtils.contains(new String[]{BUTTON_CREATE, BUTTON_DELETE}, e.getOperateKey())) {
            setDataChanged(true);
        }
    }

    /**
     * The close is cancelled and a confirm is raised instead; a Yes reaches confirmCallBack, which
     * clears the flag and closes again.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 判断节点存在修改时，阻止关闭
        if (isDataChanged()) {
            this.getView().showConfirm("存在未保存的配置项，确认退出？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(BUTTON_CLOSE));
            e.setCancel(true);
        }
    }

    /**
     * Return data is present only when the modal node form hands back a record; when it does not,
     * nothing is refreshed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 节点新增/修改保存后的回调
        DynamicObject returnData = (DynamicObject) e.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        // 刷新tree节点
        this.getView().updateView();
        // 独立聚焦至新增或修改的节点
        String nodeId = returnData.getString("id");
        // The path is built after updateView, so the rebuilt cached tree already contains a newly
        // created node.
        String msg = String.format("保存公共配置项节点[%s]", getPath(nodeId));
        Tools.addLog("common_conf_entity", "保存", msg);

        // Selecting the saved node loads its leaves and focuses it in the tree.
        displayTreeLeaves(nodeId);
    }

    /**
     * Clicking the node already shown does nothing. With unsaved rows, the target id is parked in
     * the cache, a confirm is raised, and the tree focus goes back to the current node until the
     * user answers.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (!TREE_VIEW.equals(key)) {
            return;
        }
        String nodeId = evt.getNodeId().toString();
        String prevNodeId = getCurrentNodeId();
        if (nodeId.equals(prevNodeId)) {
            return;
        }
        if (isDataChanged()) {
            getPageCache().put(CACHE_NEXT_NODE_ID, nodeId);
            this.getView().showConfirm("存在未保存的配置项，确认切换节点？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(key));
            focusCurrentNode();
            return;
        }
        displayTreeLeaves(nodeId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps the value field and the large text editor's tag field in step on the same row, and
        // keeps encrypted values masked.
        LargeTextEdit largeTextEdit = (LargeTextEdit) this.getControl("value");
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so one row is handled per event.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("value".equals(name)) {
            // 当变更字段是value时
            boolean encrypted = (boolean) getModel().getValue("isencrypt", rowIndex);
            // An encrypted row that receives text already in encrypted form shows the mask instead
            // of that text; any other value is copied into the tag field.
            if (encrypted && Encrypters.isEncrypted((String) newValue)) {
                getModel().setValue("value", "******", rowIndex);
            } else {
                getModel().setValue(largeTextEdit.getTagFieldKey(), newValue, rowIndex);
            }
        } else if ("isencrypt".equals(name)) {
            // 当变更字段是isencrypt时
            if (newValue.equals(false)) {
                // Turning encryption off clears the value, so a mask or an encrypted text is not
                // kept as a plain value.
                getModel().setValue("value", StringUtils.getEmpty(), rowIndex);
            }
        } else if (largeTextEdit.getTagFieldKey().equals(name)) {
            // An edit made in the tag field is copied back into the value field.
            getModel().setValue(largeTextEdit.getKey(), newValue, rowIndex);
        }
    }

    /**
     * 初始化数据
     */
    private void updateConfParent() {
        // 判断是否调用执行SQL已初始化备份(是否存在全路径)
        boolean hasUpdateParent = QueryServiceHelper.exists("common_conf_entity",
                new QFilter[]{new QFilter("path", "!=", StringUtils.getEmpty())});
        // Any record with a non-empty path means the paths were already filled, so the fill below
        // runs only while every path is empty.
        if (hasUpdateParent) {
            return;
        }
        // A failed fill is only logged and the page still loads; hideLoading runs in finally even
        // if the fill throws.
        try {
            this.getView().showLoading(new LocaleString("数据更新中..."));
            boolean execute = UpdateConfParentPlugin.afterExecuteSqlWithResult();
            if (!execute) {
                LOGGER.error("公共配置项全路径初始化失败");
            }
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 展示树节点
     */
    private void displayTreeNode(Set<String> showNodes) {
        // 根节点
        showNodes.remove(ROOT_ID);
        // 初始化tree节点
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW);
        // The tree is rebuilt from scratch around a fresh root. root_id was removed from showNodes
        // above because it is not numeric and every other id is parsed as a long for the query.
        treeView.deleteAllNodes();
        TreeNode root = getRoot(true);
        root.setIsOpened(true);
        Map<String, TreeNode> treeNodesMap = new HashMap<>();
        treeNodesMap.put(ROOT_ID, root);
        treeView.addNode(root);

        // With nothing else to show, only the bare root is cached, and the id-number map from the
        // last build stays in place.
        if (showNodes.isEmpty()) {
            this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("isleaf", "=", false));
        List<Long> ids = new ArrayList<>(showNodes.size());
        for (String showNode : showNodes) {
            ids.add(Long.parseLong(showNode));
        }
        filters.add(new QFilter("id", "in", ids));
        DynamicObjectCollection objects = QueryServiceHelper.query("common_conf_entity",
                "id,parent,name,value,number", filters.toArray(new QFilter[0]));
        for (DynamicObject dynObj : objects) {
            String id = String.valueOf(dynObj.get("id"));
            String parentId = dynObj.getString("parent");
            String name = dynObj.getString("name");
            String value = dynObj.getString("value");
            // Only records with an empty value become tree nodes.
            if (StringUtils.isEmpty(value)) {
                TreeNode node = new TreeNode(parentId, id, name);
                node.setIsOpened(true);
                treeNodesMap.put(id, node);
            }
        }

        // root_id is mapped to root so that every path built by getPath begins with /root.
        Map<String, String> cache = new HashMap<>();
        cache.put(ROOT_ID, "root");
        List<TreeNode> treeNodes = new ArrayList<>();
        // The second pass links children only after every node exists, so query order does not
        // matter. Each parent must be the root or another shown node, and getNodes supplies this
        // by adding all ancestors.
        for (DynamicObject dynObj : objects) {
            String id = String.valueOf(dynObj.get("id"));
            String parentId = dynObj.getString("parent");
            String value = dynObj.getString("value");
            String number = dynObj.getString("number");
            if (StringUtils.isEmpty(value)) {
                cache.put(id, number);

                TreeNode treeNode = treeNodesMap.get(id);
                treeNodes.add(treeNode);
                treeNodesMap.get(parentId).addChild(treeNode);
            }
        }
        treeView.addNodes(treeNodes);

        // The root is cached with all its children attached; getPath and the search listener later
        // walk this cached copy.
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        this.getPageCache().put(CACHE_ID_NUMBER_MAP, SerializationUtils.toJsonString(cache));
        focusCurrentNode();
    }

    /**
     * 根据当前节点展示叶子
     *
     * @param nodeId 父ParentId
     */
    private void displayTreeLeaves(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        // The node id is cached first because focusCurrentNode and later save calls read it from
        // the cache rather than from a parameter.
        this.getPageCache().put(CACHE_CURRENT_NODE_ID, nodeId);

        // The path label is updated, then the grid is emptied and refilled from the database, so
        // any unsaved rows are lost.
        Label label = this.getControl(LABEL_PATH);
        label.setText(getPath(nodeId));
        // 清空数据
        this.getModel().deleteEntryData(MAIN_LIST);
        // 查询当前节点下的叶子
        DynamicObjectCollection leaves = CommonConfService.getLeaves(nodeId);
        Set<String> currentNodeLeafIds = new HashSet<>(leaves.size());
        LargeTextEdit valueEdit = (LargeTextEdit) this.getControl("value");
        // The whole-search key also filters the leaves shown here; the node search key does not.
        String searchKey = getSearchKey();
        for (DynamicObject leaf : leaves) {
            String id = leaf.getString("id");
            if (isSearchFiltered(leaf, searchKey)) {
                continue;
            }
            // Only the leaves shown are remembered, so leaves hidden by a search are never counted
            // as deleted when saving.
            currentNodeLeafIds.add(id);
            int i = this.getModel().createNewEntryRow(MAIN_LIST);
            this.getModel().setValue("id", id, i);
            this.getModel().setValue("number", leaf.get("number"), i);
            this.getModel().setValue("name", leaf.get("name"), i);
            this.getModel().setValue("inheritnature", leaf.get("inheritnature"), i);
            String value = (String) leaf.get("value");
            Boolean isEncrypt = (Boolean) leaf.get("isencrypt");
            // Encrypted values are shown as the mask in both the value field and the tag field;
            // save puts the stored value back while a row still reads as the mask.
            if (isEncrypt) {
                value = "******";
            }
            this.getModel().setValue("value", value, i);
            this.getModel().setValue(valueEdit.getTagFieldKey(), value, i);
            this.getModel().setValue("isencrypt", isEncrypt, i);
        }
        focusCurrentNode();
        // This id set is the baseline that itemClick and save subtract grid rows from to find
        // deletions.
        getPageCache().put(CACHE_LEAVES_IDS, SerializationUtils.toJsonString(currentNodeLeafIds));
        setDataChanged(false);
    }

    /**
     * 保存当前节点下页面上的配置项，并删除已移除的配置项
     */
    private void save() {
        // 升级中不允许保存
        if (UpgradeUtil.isSelfUpdating()) {
            this.getView().showTipNotification("管理中心正在升级中，请等待升级完成后再执行保存");
            return;
        }
        DynamicObjectCollection configs = this.getModel().getEntryEntity(MAIN_LIST);
        List<DynamicObject> configs4Save = new ArrayList<>(configs.size());
        Map<String, List<String>> logs = new HashMap<>(3);
        logs.put(LOG_CREATE, new ArrayList<>());
        logs.put(LOG_MODIFY, new ArrayList<>());
        logs.put(LOG_DELETE, new ArrayList<>());
        Map<Integer, Long> createIds = new HashMap<>();
        // The id of each row is removed in the loop, leaving the ids of rows that were removed
        // from the grid.
        Set<String> deleteIds = getLeavesIds();
        String nodeId = getCurrentNodeId();
        long date = System.currentTimeMillis();
        for (int i = 0; i < configs.size(); i++) {
            DynamicObject data = configs.get(i);
            String number = data.getString("number").trim();
            deleteIds.remove(data.getString("id"));
            String value = data.getString("value").trim();
            boolean isEncrypt = data.getBoolean("isencrypt");

            Long id = data.getLong("id");
            DynamicObject conf;
            // A row id of -1 marks a row not yet stored. The new object's primary key becomes its
            // id, and the row index is kept so the id can be written back after the save.
            if (id == -1L) {
                conf = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
                id = (Long) conf.getPkValue();
                conf.set("id", id);
                conf.set("createtime", date);
                // 记录新增日志
                logs.get(LOG_CREATE).add(number);
                createIds.put(i, id);
            } else {
                conf = BusinessDataServiceHelper.loadSingle(id, "common_conf_entity");
                // 记录不存在时跳过
                if (Objects.isNull(conf)) {
                    continue;
                }
                String existedNumber = conf.getString("number").trim();
                String existedValue = conf.getString("value").trim();
                // 记录修改日志
                if (!number.equals(existedNumber) || !value.equals(existedValue)) {
                    logs.get(LOG_MODIFY).add(number);
                }
                // 处理加密属性
                if (isEncrypt && "******".equals(value)) {
                    // The mask means the secret was not retyped, so the stored, already encrypted
                    // value is kept.
                    value = existedValue;
                }
            }
            // Only text not yet in encrypted form is encoded, so a kept stored value is not
            // encoded a second time.
            if (isEncrypt && !Encrypters.isEncrypted(value)) {
                value = Encrypters.encode(value);
            }
            // Every row is written under the selected node as an enabled leaf with status C, and
            // its path is rebuilt from the cached tree.
            conf.set("name", data.get("name"));
            conf.set("number", number);
            conf.set("value", value);
            conf.set("parent", nodeId);
            conf.set("inheritnature", data.get("inheritnature"));
            conf.set("enable", "1");
            conf.set("modifytime", date);
            conf.set("isleaf", Boolean.TRUE);
            conf.set("mcuse", Boolean.FALSE);
            conf.set("isencrypt", isEncrypt);
            conf.set("status", "C");
            conf.set("path", getPath(nodeId));
            configs4Save.add(conf);
        }
        // Numbers for the delete log are read now, before the records are removed.
        if (!deleteIds.isEmpty()) {
            DynamicObjectCollection nodes = CommonConfService.getNodes(getIds(deleteIds));
            for (DynamicObject node : nodes) {
                logs.get(LOG_DELETE).add(node.getString("number"));
            }
        }

        // 校验禁用配置项
        List<String> invalidList = new ArrayList<>(configs4Save.size());
        for (DynamicObject cnf : configs4Save) {
            String number = cnf.getString("number");
            // A row whose number is in Constants.INVALID_CONFIGS stops the save before any write.
            if (ArrayUtils.contains(Constants.INVALID_CONFIGS, number)) {
                invalidList.add(number);
                break;
            }
        }
        if (!invalidList.isEmpty()) {
            this.getView().showTipNotification(String.format("以下参数不可配置，请检查：%s", String.join(",", invalidList)));
            return;
        }
        // 保存
        try (TXHandle h = TX.requiresNew()) {
            // The delete and the save share one new transaction. On failure the transaction is
            // marked for rollback and the method returns, so the grid keeps its rows and the dirty
            // flag stays set.
            try {
                CommonConfService.deleteLeaves(getIds(deleteIds));
                SaveServiceHelper.save(configs4Save.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                h.markRollback();
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                this.getView().showErrorNotification(String.format("保存失败:%s", e.getMessage()));
                Tools.addLog("common_conf_entity", "保存", "公共配置项保存失败");
                return;
            }
        }
        // 赋值新增后id
        for (Map.Entry<Integer, Long> e : createIds.entrySet()) {
            // New rows get their generated ids, so the grid matches the stored records.
            getModel().setValue("id", e.getValue(), e.getKey());
        }
        // 保存日志
        String path = getPath(nodeId);
        for (String number : logs.get(LOG_CREATE)) {
            Tools.addLog("common_conf_entity", "新增公共配置项", String.format("新增编码为[%s]，路径[%s]", number, path));
        }
        for (String number : logs.get(LOG_MODIFY)) {
            Tools.addLog("common_conf_entity", "修改公共配置项", String.format("修改编码为[%s]，路径[%s]", number, path));
        }
        for (String number : logs.get(LOG_DELETE)) {
            Tools.addLog("common_conf_entity", "删除公共配置项", String.format("删除编码为[%s]，路径[%s]", number, path));
        }
        this.getView().showSuccessNotification("保存成功");
        // Reloading the node refreshes the grid and the cached leaf ids from the database.
        displayTreeLeaves(getCurrentNodeId());
        setDataChanged(false);
    }

    /**
     * Converts string ids to longs and skips empty ones; an id that is not numeric makes
     * Long.parseLong throw NumberFormatException.
     */
    private static Set<Long> getIds(Set<String> deleteIds) {
        Set<Long> ids = new HashSet<>(deleteIds.size());
        for (String deleteId : deleteIds) {
            if (StringUtils.isEmpty(deleteId)) {
                continue;
            }
            ids.add(Long.parseLong(deleteId));
        }
        return ids;
    }

    /**
     * 从上传的文件全量导入公共配置项
     *
     * @return 导入的配置项数
     */
    private int imp(String url) throws Exception {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Workbook workbook;
        // The stream is closed once the workbook has been read into memory.
        try (InputStream inputStream = cache.getInputStream(url)) {
            workbook = new XSSFWorkbook(OPCPackage.open(inputStream));
        }
        Map<String, String> inheritMap = new HashMap<>();
        inheritMap.put("可选继承", "0");
        inheritMap.put("必须继承", "1");
        inheritMap.put("禁止继承", "2");
        Sheet sheet = workbook.getSheetAt(0);
        // Row 0 holds the captions written by exp, so reading starts at row 1, and missing cells
        // read as blank strings.
        int rowCount = sheet.getPhysicalNumberOfRows();
        Row.MissingCellPolicy missingCellPolicy = Row.MissingCellPolicy.CREATE_NULL_AS_BLANK;
        List<Map<String, String>> data = new ArrayList<>(rowCount);
        for (int i = 1; i < rowCount; i++) {
            Row row = sheet.getRow(i);
            if (Objects.isNull(row)) {
                continue;
            }
            // Columns follow the caption order of exp: path, number, name, value, inheritance,
            // encrypted, self-referenced, leaf.
            String path = row.getCell(0, missingCellPolicy).getStringCellValue();
            Map<String, String> map = new HashMap<>();
            map.put("parent", path);
            map.put("number", row.getCell(1, missingCellPolicy).getStringCellValue());
            map.put("name", row.getCell(2, missingCellPolicy).getStringCellValue());
            try {
                // exp encodes every value, so a cell that Encrypters cannot decode is taken as a
                // file not made by export; the import then stops before anything is truncated.
                String val = row.getCell(3, missingCellPolicy).getStringCellValue();
                map.put("value", Encrypters.decode(val));
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                throw new Exception("只能引入通过引出生成的文件");
            }
            String inherit = row.getCell(4, missingCellPolicy).getStringCellValue();
            // Inheritance text maps back to the code 0, 1 or 2; text not in the map yields null.
            map.put("inheritnature", inheritMap.get(inherit));
            String isEncrypt = row.getCell(5, missingCellPolicy).getStringCellValue();
            map.put("isencrypt", "是".equals(isEncrypt) ? "1" : "0");
            String mcUsed = row.getCell(6, missingCellPolicy).getStringCellValue();
            map.put("mcuse", "是".equals(mcUsed) ? "1" : "0");
            // 非叶子行为节点：引入为其路径下的节点
            if ("否".equals(row.getCell(7, missingCellPolicy).getStringCellValue())) {
                // Example: path /root/config with number web and leaf 否 gives parent
                // /root/config/web and isleaf 0. Leaf rows carry no isleaf key at all.
                map.put("parent", path + "/" + map.get("number"));
                map.put("isleaf", "0");
            }

            data.add(map);
        }
        LOGGER.info(String.format("待保存公共配置项数：%s", data.size()));
        // 全量复写
        SqlHelper.truncate("t_mc_commonconf");
        SqlHelper.truncate("t_mc_commonconf_l");
        // Both tables are empty at this point, so if the save fails they stay empty until the
        // backup rows are inserted, and the exception then goes on to upload.
        try {
            CommonConfService.save(data);
        } catch (Exception e) {
            // 保存失败：从清空前的备份表恢复原有配置
            DB.execute(DBRoute.base, "insert into t_mc_commonconf select * from t_mc_commonconf_bak");
            DB.execute(DBRoute.base, "insert into t_mc_commonconf_l select * from t_mc_commonconf_l_bak");
            throw e;
        }
        return data.size();
    }

    /**
     * Writes every record from get4Export as one sheet row, in the column order that imp reads,
     * sends the file to the browser, and returns the record count.
     */
    private int exp() throws Exception {
        String ALIGN_JUSTIFY = "JUSTIFY";
        List<KeyValue> captions = new ArrayList<>();
        captions.add(new KeyValue("parent", "路径", new Object[]{0, 220, ALIGN_JUSTIFY}));
        captions.add(new KeyValue("number", "编码", new Object[]{0, 150, ALIGN_JUSTIFY}));
        captions.add(new KeyValue("name", "名称", new Object[]{0, 150, ALIGN_JUSTIFY}));
        captions.add(new KeyValue("value", "值", new Object[]{0, 300, ALIGN_JUSTIFY}));
        captions.add(new KeyValue("inheritnature", "继承属性", new Object[]{0, 50, ALIGN_JUSTIFY}));
        captions.add(new KeyValue("isencrypt", "密码项", new Object[]{0, 50, ALIGN_JUSTIFY}));
        captions.add(new KeyValue("mcuse", "自身引用", new Object[]{0, 50, ALIGN_JUSTIFY}));
        captions.add(new KeyValue("isleaf", "叶子节点", new Object[]{0, 50, ALIGN_JUSTIFY}));

        ListExporter exporter = new ListExporter("common_conf_entity", captions);

        Map<String, String> inheritMap = new HashMap<>();
        inheritMap.put("0", "可选继承");
        inheritMap.put("1", "必须继承");
        inheritMap.put("2", "禁止继承");
        // 查询导出公共配置全量数据
        DynamicObjectCollection leaves = CommonConfService.get4Export(StringUtils.getEmpty());

        List<Object> rowValues = new ArrayList<>(leaves.size());
        for (int i = 0; i < leaves.size(); i++) {
            rowValues.clear();
            DynamicObject conf = leaves.get(i);
            // 路径
            String parent = conf.getString("parent");
            // The path comes from the page's cached tree, so it reflects the id-number map of the
            // last tree build.
            String path = getPath(parent);
            rowValues.add(path);
            // 编码
            String number = conf.getString("number");
            // An empty number stops the whole export, because imp could not rebuild that record
            // from the file.
            if (StringUtils.isEmpty(number)) {
                throw new Exception(String.format("节点[%s]存在编码为空的配置项，请补全后再执行引入操作", path));
            }
            rowValues.add(number);
            // 名称
            String name = conf.getString("name");
            if (StringUtils.isEmpty(name)) {
                name = number;
            }
            rowValues.add(name);
            // 值
            String value = conf.getString("value");
            // Every non-empty value is encoded, including values already stored in encrypted form;
            // imp decodes once, so it restores the stored text.
            if (StringUtils.isNotEmpty(value)) {
                value = Encrypters.encode(value);
            }
            rowValues.add(value);
            // 继承属性
            rowValues.add(inheritMap.get(conf.getString("inheritnature")));
            // 是否密码
            rowValues.add(conf.getBoolean("isencrypt") ? "是" : "否");
            // 自身引用
            rowValues.add(conf.getBoolean("mcuse") ? "是" : "否");
            // 是否叶子
            rowValues.add(conf.getBoolean("isleaf") ? "是" : "否");
            // Rows are written from index 1, after the caption row.
            exporter.writeLine(rowValues, i + 1);
        }

        // The timestamp in the name keeps the files of separate exports apart.
        String date = DateUtils.formatDate(new Date(), "yyyyMMddHHmmsssss");
        String filename = String.format("公共配置项_%s", date);
        String url = exporter.flush(this.getModel().getDataEntityType(), filename);
        this.getView().download(UrlService.getAttachmentFullUrl(url));
        return leaves.size();
    }

    /**
     * 展示弹框
     *
     * @param btn 按钮标识
     */
    private void showForm(String btn) {
        // 根据按钮处理判断新增或编辑
        String nodeId = getCurrentNodeId();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("common_conf_entity");
        // Creating a node passes the selected node as parentId; editing opens the selected node by
        // primary key. The button key becomes the close callback id, but closedCallBack does not
        // read it.
        if (BUTTON_NODE_CREATE.equals(btn)) {
            showParameter.setCustomParam("parentId", nodeId);
            showParameter.setCaption("新增配置项节点");
        } else {
            showParameter.setPkId(nodeId);
            showParameter.setCaption("修改配置项节点");
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, btn));
        this.getView().showForm(showParameter);
    }

    /**
     * 刷新时定位节点
     */
    private void focusCurrentNode() {
        TreeView treeView = this.getControl(TREE_VIEW);
        String nodeId = getCurrentNodeId();
        // Ids that are not numeric, such as root_id or an empty id, fall back to the root, and so
        // does a node that no longer exists. A found node's parent is cached for the duplicate
        // check in itemClick.
        if (StringUtils.isNumeric(nodeId)) {
            DynamicObject node = CommonConfService.getNode(Long.parseLong(nodeId));
            if (Objects.nonNull(node)) {
                treeView.focusNode(new TreeNode(node.getString("parent"), nodeId, node.getString("number")));
                getPageCache().put(CACHE_CURRENT_PARENT_ID, node.getString("parent"));
                return;
            }
            focusRoot();
        } else {
            focusRoot();
        }
    }

    /**
     * 聚焦至根节点
     */
    private void focusRoot() {
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.focusNode(getRoot(true));
        // The label is set to /root directly rather than through getPath.
        Label label = this.getControl(LABEL_PATH);
        label.setText("/root");
    }

    /**
     * 判断是否是固定节点(按钮类型)
     *
     * @param btn    按钮类型
     * @param nodeId 当前nodeId
     * @return true-固定节点, false-非固定节点
     */
    private boolean isFixedNode(String btn, String nodeId) {
        String path = getPath(nodeId);
        List<String> fixNodes = getFixNodes(btn);
        // The node's path is compared, not its id, so the check depends on the cached tree and the
        // id-number map.
        return fixNodes.contains(path);
    }

    /**
     * 获取tree根节点 (缓存中)
     */
    private TreeNode getRoot() {
        return getRoot(false);
    }

    /**
     * getNew gives a bare root with no children, which is used when rebuilding the tree; otherwise
     * the cached tree is read back with its children, or a bare root is returned when nothing is
     * cached yet.
     */
    private TreeNode getRoot(boolean getNew) {
        TreeNode root = new TreeNode(null, ROOT_ID, "标准公共配置");
        if (getNew) {
            return root;
        }
        String data = this.getPageCache().get(CACHE_ROOT);
        if (StringUtils.isEmpty(data)) {
            return root;
        }
        return (TreeNode) SerializationUtils.fromJsonString(data, TreeNode.class);
    }

    /**
     * 根据ID获取当前节点全路径
     *
     * @param nodeId 节点ID
     * @return 路径
     */
    private String getPath(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            return StringUtils.getEmpty();
        }
        // The ids on the way to the node are mapped to numbers and joined; for example root_id, 10
        // and 12 with numbers root, config and common give /root/config/common.
        TreeNode root = getRoot();
        List<String> children = root.getChildPath(nodeId);
        Map<String, String> idNumberMap = getIdNumberMap();
        return "/" + children.stream().map(idNumberMap::get).collect(Collectors.joining("/"));
    }

    /**
     * Returns an empty map before the first tree build, so any lookup then gives null.
     */
    private Map<String, String> getIdNumberMap() {
        String data = this.getPageCache().get(CACHE_ID_NUMBER_MAP);
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>();
        }
        return (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
    }

    /**
     * 获取当前叶子ID数组(缓存)
     *
     * @return 当前叶子ID数组
     */
    @SuppressWarnings("unchecked")
    private Set<String> getLeavesIds() {
        String cache = this.getPageCache().get(CACHE_LEAVES_IDS);
        if (StringUtils.isEmpty(cache)) {
            return new HashSet<>();
        }
        // Each call deserializes a new set, so callers can remove ids from it without changing the
        // cache.
        return (Set<String>) SerializationUtils.fromJsonString(cache, Set.class);
    }

    /**
     * 获取搜索关键字(缓存)
     *
     * @return 搜索关键字
     */
    private String getSearchKey() {
        return this.getPageCache().get(CACHE_LEAVES_SEARCH_KEY);
    }

    /**
     * 获取当前选择节点ID(缓存)
     *
     * @return 节点ID
     */
    private String getCurrentNodeId() {
        return this.getPageCache().get(CACHE_CURRENT_NODE_ID);
    }

    /**
     * 设置当修改前端标记
     *
     * @param dataChanged 是否修改
     */
    private void setDataChanged(boolean dataChanged) {
        this.getPageCache().put(CACHE_DATA_CHANGED, String.valueOf(dataChanged));
    }

    /**
     * 当前数据是否存在修改
     *
     * @return true-存在修改，false-不存在修改
     */
    private boolean isDataChanged() {
        // Anything other than the string true, including no entry at all, counts as unchanged.
        String cache = this.getPageCache().get(CACHE_DATA_CHANGED);
        return StringUtils.isNotEmpty(cache) && cache.equals(Boolean.TRUE.toString());
    }

    /**
     * 判断数据是否因不含搜索关键字而被过滤
     *
     * @param data 数据
     * @param key  搜素关键字
     * @return true-不含关键字需过滤，false-含关键字或无关键字
     */
    private boolean isSearchFiltered(DynamicObject data, String key) {
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        // Number, name and value are joined and matched case-insensitively, and a null name or
        // value is joined as the text null. Example: number db.url with key URL is kept.
        String src = String.format("%s", data.getString("number")) + data.get("name") + data.get("value");
        return !src.toLowerCase().contains(key.toLowerCase());
    }

    /**
     * 获取需要展示的节点(数据库操作)
     *
     * @param nodeSearchKey  节点搜索关键字
     * @param wholeSearchKey 全局搜索关键字
     * @return 需要展示的节点列表
     */
    private Set<String> getNodes(String nodeSearchKey, String wholeSearchKey) {
        Set<String> showNodes = new HashSet<>();
        boolean wholeSearch = StringUtils.isNotEmpty(wholeSearchKey);
        // When both keys are set, the whole-search key wins.
        String searchKey = wholeSearch ? wholeSearchKey : nodeSearchKey;
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotEmpty(searchKey)) {
            // LIKE wildcards in the key are escaped so that they match literally; for example a_b
            // becomes %a\_b%.
            String likeSearch = "%" + searchKey.replace("_", "\\_").replace("%", "\\%") + "%";
            if (wholeSearch) {
                filters.add(new QFilter("number", "like", likeSearch).or(new QFilter("value", "like", likeSearch)));
            } else {
                filters.add(new QFilter("number", "like", likeSearch));
            }
        }

        DynamicObjectCollection nodes = QueryServiceHelper.query("common_conf_entity", "id,parent,isleaf",
                filters.toArray(new QFilter[0]));
        // 缓存全部的节点
        if (filters.isEmpty()) {
            // Only an unfiltered query sees every record, so only it refreshes the id-parent map;
            // filtered loads rely on the map cached by an earlier full load.
            this.setIdParentMap(nodes);
        }
        Map<String, String> idParentMap = getIdParentMap();
        for (DynamicObject node : nodes) {
            boolean isLeaf = node.getBoolean("isleaf");
            // A matching leaf shows its parent, a matching node shows itself, and every ancestor
            // is added. Example: a leaf under 3, with 3 under 1 and 1 under root_id, gives {3, 1,
            // root_id}.
            String parent = isLeaf ? node.getString("parent") : node.getString("id");
            Set<String> path = new HashSet<>();
            getNodeChildPath(path, idParentMap, parent);
            showNodes.addAll(path);
        }
        return showNodes;
    }

    /**
     * 收集节点及其所有上级节点ID， 无论层级
     */
    private void getNodeChildPath(Set<String> childPath, Map<String, String> idParentMap, String nodeId) {
        // Stops at an id already collected, so a loop in the parent links cannot recurse forever,
        // and stops when no parent is known.
        if (childPath.contains(nodeId)) {
            return;
        }
        childPath.add(nodeId);
        String parent = idParentMap.get(nodeId);
        if (StringUtils.isEmpty(parent)) {
            return;
        }
        getNodeChildPath(childPath, idParentMap, parent);
    }

    /**
     * 从缓存中获取所有节点关系映射表Id(节点)=Parent(父节点)
     *
     * @return 映射关系
     */
    private Map<String, String> getIdParentMap() {
        String cache = this.getPageCache().get(CACHE_ID_PARENT_MAP);
        if (StringUtils.isNotEmpty(cache)) {
            return (Map<String, String>) SerializationUtils.fromJsonString(cache, Map.class);
        }
        return new HashMap<>();
    }

    /**
     * 缓存所有节点关系映射表
     */
    private void setIdParentMap(DynamicObjectCollection nodes) {
        Map<String, String> data = new HashMap<>();
        for (DynamicObject node : nodes) {
            data.put(node.getString("id"), node.getString("parent"));
        }
        this.getPageCache().put(CACHE_ID_PARENT_MAP, SerializationUtils.toJsonString(data));
    }

    /**
     * 设置redis的timeout时间为session时间
     */
    private void setRedisTimeout() {
        // This sets a JVM-wide system property, so it reaches every reader of that property in the
        // process. The session timeout is copied when it is set; otherwise the literal default is
        // used.
        String sessionTimeout = System.getProperty("session.timeout");
        String redisTimeout = StringUtils.isEmpty(sessionTimeout) ? "28800" : sessionTimeout;
        System.setProperty("redis.defaulttimeout", redisTimeout);
    }

    /**
     * 获取固定节点
     *
     * @param btn 操作
     * @return 固定不允许操作的节点
     */
    private List<String> getFixNodes(String btn) {
        // Returns the paths the action may not touch. Node creation still allows /root/config, row
        // creation blocks it, and edit or delete also block the prop, var and service nodes. For
        // example, a node may be created under /root/config, but a row may not be added there.
        List<String> fixNodes = new ArrayList<>();
        // 根节点
        fixNodes.add("/root");
        // 展一层节点
        if (!BUTTON_NODE_CREATE.equals(btn)) {
            fixNodes.add("/root/config");
        }
        fixNodes.add("/root/config/common");
        fixNodes.add("/root/config/mservice");
        fixNodes.add("/root/config/web");
        // 新增节点或新增行时仅限制以上节点
        if (ArrayUtils.contains(new String[]{BUTTON_NODE_CREATE, BUTTON_CREATE}, btn)) {
            return fixNodes;
        }
        fixNodes.add("/root/config/common/prop");
        fixNodes.add("/root/config/common/var");
        fixNodes.add("/root/config/mservice/prop");
        fixNodes.add("/root/config/mservice/service");
        fixNodes.add("/root/config/web/prop");
        fixNodes.add("/root/config/web/service");
        return fixNodes;
    }

    /**
     * Both search boxes share this listener. A whole search clears the node search key, so the two
     * filters never combine.
     */
    class MySearchEnterListener implements SearchEnterListener {
        @Override
        public void search(SearchEnterEvent e) {
            Control ap = (Control) e.getSource();
            String apKey = ap.getKey();
            boolean wholeSearch = WHOLE_SEARCH.equals(apKey);
            String cacheKey = wholeSearch ? CACHE_LEAVES_SEARCH_KEY : CACHE_NODES_SEARCH_KEY;
            if (wholeSearch) {
                getPageCache().put(CACHE_NODES_SEARCH_KEY, StringUtils.getEmpty());
            }
            String current = e.getText().trim();
            String key = getPageCache().get(cacheKey);
            // Repeating the same text does nothing. Otherwise the new key is stored, and
            // updateView rebuilds the tree with the new filter.
            if (current.equals(key)) {
                return;
            }
            getPageCache().put(cacheKey, current);
            getView().updateView();
            String nodeId = getCurrentNodeId();
            if (StringUtils.isEmpty(nodeId)) {
                return;
            }
            TreeNode root = getRoot();
            // The current node is looked up in the rebuilt cached tree. When the filter dropped
            // it, the root is used instead, and the tree is asked to click that node.
            TreeNode currentNode = root.getTreeNode(nodeId, 20);
            if (Objects.isNull(currentNode)) {
                currentNode = root;
            }
            TreeView treeView = getControl(TREE_VIEW);
            treeView.treeNodeClick(currentNode.getParentid(), currentNode.getId());
        }
    }
}
