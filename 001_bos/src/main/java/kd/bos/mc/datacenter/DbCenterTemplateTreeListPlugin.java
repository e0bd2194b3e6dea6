/*
 * Shows templates as a tree under a synthetic root and handles the new, edit and delete buttons.
 * afterBindData and the search box both rebuild the tree through showTemplates. As it rebuilds,
 * showTemplates stores each node's parent id in the page cache, and showForm reads that cache to
 * choose the parent passed to the edit dialog. All three buttons refuse standard templates. Delete
 * only asks for confirmation, and confirmCallBack does the actual removal of the child templates
 * and then the template itself.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 分库列表插件
 *
 */
public class DbCenterTemplateTreeListPlugin extends AbstractTreeListPlugin {

    private static final String BUTTON_NEW_TEMPLATE = "newtemplate";
    private static final String BUTTON_EDIT_TEMPLATE = "edittemplate";
    private static final String BUTTON_DEL_TEMPLATE = "deltemplate";

    /**
     * Id of the synthetic "all templates" root node, which is not a stored template.
     */
    private static final String ROOT_ID = "0";

    @Override
    public void registerListener(EventObject e) {
        // Button clicks go to click; Enter in the search box rebuilds the tree with the typed
        // keyword.
        this.addClickListeners(new String[]{BUTTON_NEW_TEMPLATE, BUTTON_EDIT_TEMPLATE, BUTTON_DEL_TEMPLATE});
        Search search = (Search)this.getControl("searchap1");
        search.addEnterListener(new DbCenterTemplateTreeListPlugin.TemplateTreeListSearchEnterListener());
    }

    /**
     * 界面加载完成后处理
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        this.showTemplates(StringUtils.getEmpty());
    }

    /**
     * 树形节点被点击后处理
     *
     * @param e
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e){
        TreeView treeView = this.getTreeListView().getTreeView();
        // Moves tree focus to the clicked node, taking parent and node id from the event and
        // leaving the text empty.
        treeView.focusNode(new TreeNode(e.getParentNodeId().toString(), e.getNodeId().toString(), StringUtils.getEmpty()));
    }

    /**
     * 新增、编辑、删除模板按钮处理
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt){
        String nodeId = this.getNodeId();
        Vector vector = (Vector) evt.getSource();
        switch (vector.getKey()){
            case BUTTON_NEW_TEMPLATE:
                // New is refused when the selected node is a standard template; otherwise the
                // dialog opens with id 0 and showForm picks the parent.
                if(DbCenterTemplateService.isStandard(nodeId)){
                    this.getView().showTipNotification("标准模板不可编辑");
                    return;
                }else {
                    this.showForm(0L);
                }
                break;
            case BUTTON_EDIT_TEMPLATE:
                if(DbCenterTemplateService.isStandard(nodeId)){
                    this.getView().showTipNotification("标准模板不可编辑");
                    return;
                }
                // Edit needs a numeric, non-root node; the root or an empty selection falls
                // through to the tip.
                if(StringUtils.isNumeric(nodeId) && !ROOT_ID.equals(nodeId)) {
                    this.showForm(Long.parseLong(nodeId));
                    break;
                }
                this.getView().showTipNotification("请先选择模板，再执行编辑操作");
                return;
            case BUTTON_DEL_TEMPLATE:
                if(DbCenterTemplateService.isStandard(nodeId)){
                    this.getView().showTipNotification("标准模板不可编辑");
                    return;
                }
                if(StringUtils.isNumeric(nodeId) && !ROOT_ID.equals(nodeId)) {
                    // Deletion waits for the user; the callback id routes the answer to
                    // confirmCallBack.
                    this.getView().showConfirm("确认删除该模板及分库信息？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DEL_TEMPLATE));
                    break;
                }
                this.getView().showTipNotification("请先选择模板，再执行删除操作");
                return;
        }
    }

    /**
     * 对话框点击事件处理--选择条件后确定的回调事件
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes cancels.
        if(!e.getResult().equals(MessageBoxResult.Yes)){
            return;
        }
        if(BUTTON_DEL_TEMPLATE.equals(e.getCallBackId())){
            String nodeId = this.getNodeId();
            // A non-numeric current node id gives 0.
            long id = StringUtils.isNumeric(nodeId) ? Long.parseLong(nodeId) : 0L;
            // Read before deleting so the log entry can still name the template.
            String number = DbCenterTemplateService.getNumberById(id);

            // Direct children (parent = id) are removed before the template itself; deeper
            // descendants are not matched by this filter.
            DeleteServiceHelper.delete("mc_datacenter_db_rule", new QFilter[]{new QFilter("parent", "=", id)});
            DeleteServiceHelper.delete("mc_datacenter_db_rule", new QFilter[]{new QFilter("id", "=", id)});

            this.getView().updateView();
            this.getView().showSuccessNotification("删除模板成功");

            Tools.addLog("datacenter_templat_entity", "删除", String.format("删除模板[%s]成功", number));
        }
    }

    /**
     * 搜索框回车后按关键字刷新模板树
     */
    class TemplateTreeListSearchEnterListener implements SearchEnterListener{

        @Override
        public void search(SearchEnterEvent searchEnterEvent) {
            DbCenterTemplateTreeListPlugin.this.showTemplates(searchEnterEvent.getText());
        }
    }

    /**
     * 获取节点ID
     *
     * @return
     */
    private String getNodeId() {
        // The tree model's current node id is cast to String.
        return (String)this.getTreeModel().getCurrentNodeId();
    }

    /**
     * 打开编辑页面
     *
     * @param pkId 需要修改的分库模板ID
     */
    private void showForm(long pkId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_db_template_dialog");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("type", "dbTemplate");
        String nodeId = this.getNodeId();
        // The page cache maps node id to parent id and is filled by showTemplates.
        String parent = this.getPageCache().get(nodeId);
        // Examples: no cached entry (root or nothing selected) gives "0"; new while top-level "5"
        // is selected gives "5", a child of it; new while child "9" of "5" is selected gives "5",
        // a sibling; edit keeps the cached parent.
        if(StringUtils.isEmpty(parent)){
            parent = ROOT_ID;
        }else if(pkId == 0L && ROOT_ID.equals(parent)){
            parent = nodeId;
        }
        fsp.setCustomParam("parent", parent);
        fsp.setCustomParam("id", pkId);
        fsp.setCaption(pkId > 0L ? "编辑模板" : "新增模板");
        this.getView().showForm(fsp);
    }

    /**
     * 重建模板树，保留匹配关键字的模板及其上级模板
     *
     * @param searchKey 搜索关键字
     */
    private void showTemplates(String searchKey) {
        TreeView treeView = this.getTreeListView().getTreeView();
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode((String)null, "0", "全部模板");
        root.setIsOpened(true);
        treeView.addNode(root);

        // Holds the direct parent of every matching template so that parent stays visible; "0" is
        // the root already added.
        Set<String> parentIds = new HashSet<>();
        parentIds.add(ROOT_ID);
        DynamicObject[] templates = DbCenterTemplateService.getTemplates();

        List<DynamicObject> searchRes = new ArrayList<>();
        for (DynamicObject tpl : templates){
            DynamicObject parent = tpl.getDynamicObject("parent");
            boolean isSelfParent = Objects.isNull(parent);
            String parentId = isSelfParent ? ROOT_ID : parent.getPkValue().toString();
            String name = tpl.getString("name");
            String number = tpl.getString("number");
            // An empty key matches every template; otherwise the match is a case-sensitive
            // substring test on number or name.
            if (!StringUtils.isNotEmpty(searchKey) || number.contains(searchKey) || name.contains(searchKey)) {
                parentIds.add(parentId);
                searchRes.add(tpl);
            }
        }

        // Second pass adds parents of matches that did not match themselves, e.g. the key matches
        // child "9" under "5": pass one keeps 9 and records 5, pass two adds template 5.
        for (DynamicObject tpl : templates){
            String id = tpl.getString("id");
            if (parentIds.contains(id) && !searchRes.contains(tpl)){
                searchRes.add(tpl);
            }
        }

        // Nodes are added in ascending id order.
        searchRes.sort(Comparator.comparingLong(s -> s.getLong("id")));

        for (DynamicObject tpl : searchRes){
            DynamicObject parent = tpl.getDynamicObject("parent");
            String parentId = Objects.isNull(parent) ? ROOT_ID : parent.getPkValue().toString();

            String text = String.format("%s(%s)", tpl.getString("name"), tpl.getString("number"));
            String id = tpl.getString("id");

            TreeNode node = new TreeNode(parentId, id, text);
            node.setIsOpened(true);

            treeView.addNode(node);

            // Records the parent for showForm.
            this.getPageCache().put(id, parentId);
        }
    }

}
