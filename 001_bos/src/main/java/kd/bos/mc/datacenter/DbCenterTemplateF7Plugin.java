/*
 * A template picker dialog with a tree of database-center templates and a list of selected ones.
 * Clicking a tree node adds that template, plus the child ids the service returns for it, to the
 * selection. The selected ids live as a JSON array string in the page cache under selectedList,
 * and every handler parses, changes and writes back that entry. The remove listeners keep the
 * cache in step with the list control. The OK button returns the cached ids to the parent view as
 * selected rows and then closes the dialog.
 */
package kd.bos.mc.datacenter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mc.service.DbCenterTemplateService;

public class DbCenterTemplateF7Plugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String TREE_VIEW = "treeview";
    private static final String F7_SELECTED_LIST = "f7selectedlistap";
    private static final String BUTTON_OK = "btnok";
    /**
     * This is the id of the root node added in afterBindData, and templates with no parent attach
     * to it.
     */
    private static final String ROOT_ID = "0";

    /**
     * This is the page-cache key of the JSON array of selected template ids.
     */
    private static final String CACHE_KEY_SELECTED = "selectedList";

    @Override
    public void registerListener(EventObject e) {
        // Tree clicks are routed to treeNodeClick on this plugin. The remove-all and single-remove
        // events of the selected list each get their own listener.
        TreeView treeView = getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        F7SelectedList list = getControl(F7_SELECTED_LIST);
        list.addF7SelectedListRemoveAllListener(new DbCenterTemplateF7RemoveAllListener());
        list.addF7SelectedListRemoveListener(new DbCenterTemplateF7RemoveListener());
        addClickListeners(new String[]{BUTTON_OK});
    }

    @Override
    public void afterBindData(EventObject e) {
        TreeView treeView = getView().getControl(TREE_VIEW);
        // The tree is cleared before the nodes are added, so a repeated bind does not duplicate
        // them.
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode(null, ROOT_ID, "\u5168\u90e8\u6a21\u677f");
        root.setIsOpened(true);
        treeView.addNode(root);

        DynamicObject[] templates = DbCenterTemplateService.getTemplates();
        for (DynamicObject tpl : templates) {
            String text = String.format("%s(%s)", tpl.getString("name"), tpl.getString("number"));
            DynamicObject parent = tpl.getDynamicObject("parent");
            // A parent is referenced by its primary key as a string. That string must match the
            // parent's "id" string for the node to nest under it.
            String parentId = Objects.isNull(parent) ? ROOT_ID : parent.getPkValue().toString();
            String id = tpl.getString("id");
            TreeNode node = new TreeNode(parentId, id, text);
            node.setIsOpened(true);
            treeView.addNode(node);
        }

        // This resets the selection to an empty array, and the other handlers parse this entry on
        // each call.
        getPageCache().put(CACHE_KEY_SELECTED, new JSONArray().toJSONString());
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        if (!BUTTON_OK.equals(btn.getKey())) {
            return;
        }
        // Each cached id becomes one row whose primary key is the id exactly as stored.
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        JSONArray selectedList = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECTED));
        for (Object o : selectedList) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(o);
            selectedRows.add(row);
        }
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        // With no parent view, nothing is returned and the dialog just closes.
        if (Objects.nonNull(parentView)) {
            parentView.setReturnData(selectedRows);
            view.sendFormAction(parentView);
        }
        view.close();
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control control = (Control)evt.getSource();
        if (!TREE_VIEW.equals(control.getKey())) {
            return;
        }
        String nodeId = (String)evt.getNodeId();
        JSONArray selectedList = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECTED));
        // A node that is already selected is ignored, so clicking it again changes nothing.
        if (selectedList.contains(nodeId)) {
            return;
        }
        // oldSize marks where the new ids begin, so only those are looked up and shown. For
        // example, with selection [5], clicking node 7 whose children are 8 and 5 gives [5,7,8],
        // and only 7 and 8 are fetched.
        int oldSize = selectedList.size();
        selectedList.add(nodeId);
        // nodeId is parsed as a long, so a non-numeric node id throws here.
        List<String> childrenIds = DbCenterTemplateService.getChildrenId(Long.parseLong(nodeId));
        for (String childrenId : childrenIds) {
            if (selectedList.contains(childrenId)) {
                continue;
            }
            selectedList.add(childrenId);
        }
        List<Long> ids = new ArrayList<>();
        for (Object o : selectedList.subList(oldSize, selectedList.size())) {
            if (Objects.isNull(o)) {
                continue;
            }
            ids.add(Long.valueOf(o.toString()));
        }

        List<DynamicObject> tplList = DbCenterTemplateService.getNamesByIds(ids);
        List<ValueTextItem> items = new ArrayList<>(tplList.size());
        for (DynamicObject tpl : tplList) {
            String text = String.format("%s(%s)", tpl.getString("name"), tpl.getString("number"));
            ValueTextItem item = new ValueTextItem(tpl.getString("id"), text);
            items.add(item);
        }
        F7SelectedList list = getControl(F7_SELECTED_LIST);
        list.addItems(items);
        // The cache is written only after the new items are added to the list control.
        getPageCache().put(CACHE_KEY_SELECTED, selectedList.toJSONString());
    }

    /**
     * This removes the first cached entry equal to the event's parameter, and leaves the cache
     * unchanged if there is no such entry.
     */
    class DbCenterTemplateF7RemoveListener implements F7SelectedListRemoveListener {
        public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
            JSONArray selectedList = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECTED));
            selectedList.remove(f7SelectedListRemoveEvent.getParam());
            getPageCache().put(CACHE_KEY_SELECTED, selectedList.toJSONString());
        }
    }

    /**
     * This clears the whole selection by writing back an empty array.
     */
    class DbCenterTemplateF7RemoveAllListener implements F7SelectedListRemoveListener {
        public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
            getPageCache().put(CACHE_KEY_SELECTED, new JSONArray().toJSONString());
        }
    }
}
