// Stand-in for the Cosmic host's ListView: a list page of an entity ("billlistap"), optionally with a tree ("treeview");
// as a pick list (look up) it returns the selected rows to its parent.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.data.Operations;
import kd.bos.host.form.HostFormView;
import kd.bos.host.form.PageState;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends HostFormView implements IListView, ITreeListView {
    public static final String BILL_LIST = "billlistap";
    public static final String TREE_VIEW = "treeview";

    @Override
    protected String metaFormId(FormShowParameter p) {
        return p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        return "list".equals(meta.type) ? meta.plugins : meta.listPlugins;
    }

    @Override
    protected void loadData() {
        model.createNewData();
    }

    @Override
    protected void bindData() {
        super.bindData();
        refresh();
    }

    @Override
    protected Control createControl(String key) {
        // a list page binds its own entity (a control of that key in the form metadata belongs to the bill page)
        if (BILL_LIST.equals(key)) {
            BillList list = new BillList();
            List<AbstractListPlugin> lps = new ArrayList<>();
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    lps.add((AbstractListPlugin) p);
                }
            }
            list.bind(meta.entity, param instanceof ListShowParameter ? ((ListShowParameter) param).getListFilterParameter()
                    : new ListFilterParameter(), lps, meta.opColumns);
            return list;
        }
        if (meta.controlType(key) == null && TREE_VIEW.equals(key)) {
            TreeView tree = new TreeView();
            for (IFormPlugin p : getPlugins()) {
                if (p instanceof TreeNodeClickListener) {
                    tree.addTreeNodeClickListener((TreeNodeClickListener) p);
                }
            }
            tree.addTreeNodeClickListener(e -> refresh());
            return tree;
        }
        return super.createControl(key);
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    public boolean isLookUp() {
        return param instanceof ListShowParameter && ((ListShowParameter) param).isLookUp();
    }

    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public ITreeModel getTreeModel() {
        return () -> getTreeView().getProps().get("focus");
    }

    @Override
    public TreeView getTreeView() {
        return getControl(TREE_VIEW);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    public void refresh() {
        getBillList().refresh();
    }

    /** host: a pick list returns its selected rows to the parent and closes */
    public void returnSelection() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** host: opens the bill of a row (or a new one), as the list does for new, modify and double clicks */
    public void showBill(Object pkId) {
        showBill(pkId, false);
    }

    /** host: opens the bill of a row, or a new copy of it (custom parameter iscopy) */
    public void showBill(Object pkId, boolean copy) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(meta.id);
        p.setPkId(pkId);
        p.setStatus(pkId == null || copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (copy) {
            p.setCustomParam("iscopy", Boolean.TRUE);
        }
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (IFormPlugin pl : getPlugins()) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        }
        showForm(p);
    }

    @Override
    protected void prepare(FormOperate op) {
        op.setListFocusRow(getBillList().getCurrentSelectedRowInfo());
    }

    @Override
    protected OperationResult operate(String kind, String entry, String operateKey, OperationResult r) {
        switch (kind) {
            case "new":
                showBill(null);
                return r;
            case "modify":
                showBill(getFocusRowPkId());
                return r;
            case "copy":
                showBill(getFocusRowPkId(), true);
                return r;
            case "refresh":
                refresh();
                return r;
            case "close":
                close();
                return r;
            default:
                if (!"delete".equals(kind) && Operations.plugins(meta.entity, operateKey).isEmpty()) {
                    return r;
                }
                Object[] pks = getSelectedRows().getPrimaryKeyValues();
                DynamicObject[] objs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(meta.entity));
                r = Operations.execute(meta.entity, operateKey, objs);
                if (!r.isSuccess()) {
                    showErrorNotification(PageState.message(r));
                }
                refresh();
                return r;
        }
    }

    @Override
    public synchronized Map<String, Object> state() {
        Map<String, Object> s = super.state();
        s.remove("values");
        s.remove("dataChanged");
        s.put("billFormId", meta.id);
        s.put("lookUp", isLookUp());
        return s;
    }
}
