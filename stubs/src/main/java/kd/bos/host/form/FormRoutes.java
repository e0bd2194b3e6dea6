// Host-internal: the form routes of the web front (JSON in and out, as the signed-in user):
// POST /form/open {formId | billFormId (list), pkId, customParams, lookUp} opens a page and answers its state;
// POST /form/event {pageId, type, key, ...} sends the page what a user does and answers its state
// (types: click, itemClick, setValue, f7, operation, confirm, close, progress, select, rowDoubleClick, hyperlink,
// cellClick, tab, treeNode, treeCheck, treeExpand, treeMenu, search, upload, custom, f7Remove);
// GET /form/state?pageId=... answers the page's recorded state.
package kd.bos.host.form;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.data.EntityProperty;
import kd.bos.host.web.HostServer;
import kd.bos.host.web.HostSession;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FormRoutes {
    private static final Logger LOG = LoggerFactory.getLogger(FormRoutes.class);
    private FormRoutes() {
    }

    public static void register(HostServer server) {
        server.route("/form/", FormRoutes::handle);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, Object> rs = new LinkedHashMap<>();
        int code = 200;
        try {
            if (HostSession.begin(ex) == null) {
                rs.put("error", "not signed in: name an mc_user in header " + HostSession.USER_HEADER);
                HostServer.sendJson(ex, 401, rs);
                return;
            }
            String path = ex.getRequestURI().getPath().substring("/form/".length());
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            JSONObject in = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
            String query = ex.getRequestURI().getQuery();
            if (query != null && query.startsWith("pageId=")) {
                in.put("pageId", query.substring("pageId=".length()));
            }
            HostFormView view;
            if ("open".equals(path)) {
                HostFormView[] opened = new HostFormView[1];
                HostFormView.request(() -> opened[0] = HostFormView.open(showParameter(in), null));
                view = opened[0];
                if (view == null) {
                    rs.put("error", "the form refused to open");
                    code = 409;
                }
            } else {
                view = HostFormView.page(in.getString("pageId"));
                if (view == null) {
                    rs.put("error", "no such page: " + in.getString("pageId"));
                    code = 404;
                } else if ("event".equals(path)) {
                    synchronized (view) {
                        try {
                            HostFormView v = view;
                            HostFormView.request(() -> event(v, in));
                        } catch (RuntimeException | LinkageError e) {
                            LOG.error("form event {} failed", in, e);
                            rs.put("error", String.valueOf(e));
                        }
                    }
                } else if (!"state".equals(path)) {
                    rs.put("error", "no such route: " + path);
                    code = 404;
                }
            }
            if (view != null) {
                rs.put("state", view.state());
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.error("form route {} failed", ex.getRequestURI(), e);
            rs.put("error", String.valueOf(e));
            code = 500;
        } finally {
            HostSession.end();
        }
        HostServer.sendJson(ex, code, rs);
    }

    private static FormShowParameter showParameter(JSONObject in) {
        FormShowParameter p;
        String formId = in.getString("formId");
        if (in.getString("billFormId") != null) {
            ListShowParameter lp = in.getBooleanValue("lookUp")
                    ? ShowFormHelper.createShowListForm(in.getString("billFormId"), true)
                    : new ListShowParameter();
            lp.setBillFormId(in.getString("billFormId"));
            p = lp;
        } else {
            String type = FormMeta.get(formId).type;
            p = "base".equals(type) ? new BaseShowParameter() : "bill".equals(type) ? new BillShowParameter()
                    : new FormShowParameter();
            if (p instanceof BillShowParameter && in.get("pkId") != null) {
                ((BillShowParameter) p).setPkId(in.get("pkId"));
                p.setStatus(OperationStatus.EDIT);
            }
        }
        if (formId != null) {
            p.setFormId(formId);
        }
        if (in.getJSONObject("customParams") != null) {
            p.setCustomParams(in.getJSONObject("customParams"));
        }
        return p;
    }

    private static void event(HostFormView view, JSONObject in) {
        String type = in.getString("type");
        String key = in.getString("key");
        int row = in.getIntValue("row");
        switch (type) {
            case "click":
                click(view, key);
                break;
            case "itemClick":
                itemClick(view, key, in.getString("item"));
                break;
            case "setValue":
                setValue(view, key, in.get("value"), in.containsKey("row") ? row : -1);
                break;
            case "f7":
                f7(view, key, in.getJSONArray("ids"), row);
                break;
            case "operation":
                view.invokeOperation(key);
                break;
            case "confirm":
                view.answerConfirm(in.getString("callBackId"), MessageBoxResult.valueOf(in.getString("result")));
                break;
            case "close":
                view.close();
                break;
            case "progress":
                progress(view);
                break;
            case "select":
                select(view, key, in.getJSONArray("rows").toJavaObject(int[].class));
                break;
            case "rowDoubleClick":
                rowDoubleClick(view, key, row);
                break;
            case "hyperlink":
                hyperlink(view, key, in.getString("field"), row);
                break;
            case "cellClick": {
                CellClickEvent e = new CellClickEvent(view.getControl(key), in.getString("field"), row);
                ((Control) view.getControl(key)).getListeners(CellClickListener.class).forEach(l -> l.cellClick(e));
                break;
            }
            case "tab":
                ((Tab) view.getControl(key)).selectTab(in.getString("item"));
                break;
            case "treeNode":
                ((TreeView) view.getControl(key)).treeNodeClick(in.getString("parentNodeId"), in.getString("nodeId"));
                break;
            case "treeCheck":
                ((TreeView) view.getControl(key)).getTreeState().check(in.getJSONArray("ids").toJavaList(String.class));
                break;
            case "treeExpand": {
                Control c = view.getControl(key);
                TreeNodeEvent e = new TreeNodeEvent(c, in.getString("parentNodeId"), in.getString("nodeId"));
                c.getListeners(TreeNodeQueryListener.class).forEach(l -> l.queryTreeNodeChildren(e));
                break;
            }
            case "treeMenu": {
                Control c = view.getControl(key);
                TreeNodeEvent e = new TreeNodeEvent(c, in.getString("parentNodeId"), in.getString("nodeId"));
                c.getListeners(TreeMenuClickListener.class).forEach(l -> l.treeMenuClick(e));
                break;
            }
            case "search": {
                Control c = view.getControl(key);
                SearchEnterEvent e = new SearchEnterEvent(c, in.getString("text"));
                c.getListeners(SearchEnterListener.class).forEach(l -> l.search(e));
                break;
            }
            case "upload":
                upload(view, key, uploaded(in, dialog(view, key)));
                break;
            case "custom": {
                CustomEventArgs e = new CustomEventArgs(view, key, in.getString("eventName"), in.getString("eventArgs"));
                view.getPlugins().forEach(p -> p.customEvent(e));
                break;
            }
            case "f7Remove":
                ((F7SelectedList) view.getControl(key)).remove(in.get("item"));
                break;
            default:
                throw new IllegalArgumentException("unknown event type: " + type);
        }
    }

    private static void click(HostFormView view, String key) {
        if (view instanceof ListView && ((ListView) view).isLookUp() && "btnok".equals(key)) {
            ((ListView) view).returnSelection();
            return;
        }
        Control c = view.getControl(key);
        EventObject e = new EventObject(c);
        for (ClickListener l : c.getListeners(ClickListener.class)) {
            l.click(e);
        }
        String op = view.getMeta().operationOf(key);
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    /** an item of a bar: its listeners (all the page's plug-ins when none registered), then its operation */
    private static void itemClick(HostFormView view, String barKey, String itemKey) {
        Control bar = view.getControl(barKey);
        String op = view.getMeta().operationOf(itemKey);
        List<ItemClickListener> ls = bar.getListeners(ItemClickListener.class);
        if (ls.isEmpty()) {
            for (IFormPlugin p : view.getPlugins()) {
                if (p instanceof ItemClickListener) {
                    ls.add((ItemClickListener) p);
                }
            }
        }
        BeforeItemClickEvent be = new BeforeItemClickEvent(bar, itemKey, op);
        ls.forEach(l -> l.beforeItemClick(be));
        if (be.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(bar, itemKey, op);
        ls.forEach(l -> l.itemClick(e));
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    private static void setValue(HostFormView view, String key, Object value, int row) {
        if (view.getMeta().controlType(key) != null && view.getControl(key) instanceof RichTextEditor) {
            ((RichTextEditor) view.getControl(key)).setText((String) value);
            return;
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view.getControl(key), key, value);
        view.getPlugins().forEach(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return;
        }
        if (row < 0) {
            view.getModel().setValue(key, value);
        } else {
            view.getModel().setValue(key, value, row);
        }
    }

    /** picks base data into a field: BeforeF7Select (filters, cancel), the rows the pick list offers, AfterF7Select */
    private static void f7(HostFormView view, String key, JSONArray ids, int row) {
        Control c = view.getControl(key);
        EntityProperty p = property(view.getModel().getDataEntityType(), key);
        if (p == null || p.kind != EntityProperty.Kind.BASEDATA && p.kind != EntityProperty.Kind.MULBASEDATA) {
            throw new IllegalArgumentException("not a base data field: " + key);
        }
        boolean multi = p.kind == EntityProperty.Kind.MULBASEDATA;
        EntityProperty base = multi ? (EntityProperty) p.itemType.getProperties().get("fbasedataid") : p;
        ListShowParameter lsp = ShowFormHelper.createShowListForm(base.target, multi);
        BeforeF7SelectEvent be = new BeforeF7SelectEvent(c, p, row, lsp);
        for (BeforeF7SelectListener l : c.getListeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(be);
        }
        if (be.isCancel()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        if (lsp.getListFilterParameter().getFilter() != null) {
            filters.add(lsp.getListFilterParameter().getFilter());
        }
        filters.addAll(be.getCustomQFilters());
        filters.add(new QFilter("id", "in", ids.toJavaList(Long.class)));
        DynamicObjectCollection offered = QueryServiceHelper.query(base.target, "id", filters.toArray(new QFilter[0]));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (DynamicObject o : offered) {
            picked.add(new ListSelectedRow(o.getLong("id")));
        }
        if (picked.isEmpty()) {
            return;
        }
        Object value;
        if (multi) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType, null);
            for (ListSelectedRow r : picked) {
                rows.addNew().set("fbasedataid", r.getPrimaryKeyValue());
            }
            value = rows;
        } else {
            value = picked.get(0).getPrimaryKeyValue();
        }
        setValue(view, key, value, view.getModel().getDataEntity().containsProperty(key) ? -1 : row);
        AfterF7SelectEvent ae = new AfterF7SelectEvent(c);
        for (AfterF7SelectListener l : c.getListeners(AfterF7SelectListener.class)) {
            l.afterF7Select(ae);
        }
    }

    private static EntityProperty property(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t, String key) {
        IDataEntityProperty p = t.getProperties().get(key);
        if (p != null) {
            return (EntityProperty) p;
        }
        for (IDataEntityProperty c : t.getProperties()) {
            if (c instanceof EntityProperty && ((EntityProperty) c).kind == EntityProperty.Kind.ENTRY) {
                EntityProperty s = property(((EntityProperty) c).itemType, key);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /** ticks the started progress bars: each listener may set the new percent */
    private static void progress(HostFormView view) {
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                Object percent = c.getProps().get("percent");
                ProgressEvent e = new ProgressEvent(c, percent == null ? 0 : (Integer) percent);
                for (ProgresssListener l : c.getListeners(ProgresssListener.class)) {
                    l.onProgress(e);
                }
                ((ProgressBar) c).setPercent(e.getProgress());
            }
        }
    }

    /** the user selects list rows or entry rows; the last one gets the focus and is clicked */
    private static void select(HostFormView view, String key, int[] rows) {
        Control c = view.getControl(key == null ? ListView.BILL_LIST : key);
        if (c instanceof BillList) {
            ((BillList) c).select(rows);
            if (rows.length > 0 && view instanceof ListView) {
                ListRowClickEvent e = new ListRowClickEvent(c, rows[rows.length - 1],
                        ((BillList) c).getCurrentSelectedRowInfo());
                listPlugins(view).forEach(p -> p.listRowClick(e));
            }
            return;
        }
        EntryGrid grid = (EntryGrid) c;
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        if (rows.length > 0) {
            RowClickEvent e = new RowClickEvent(grid, rows[rows.length - 1]);
            grid.getListeners(RowClickEventListener.class).forEach(l -> l.entryRowClick(e));
        }
    }

    private static void rowDoubleClick(HostFormView view, String key, int row) {
        select(view, key, new int[]{row});
        Control c = view.getControl(key == null ? ListView.BILL_LIST : key);
        if (c instanceof BillList) {
            ListRowClickEvent e = new ListRowClickEvent(c, row, ((BillList) c).getCurrentSelectedRowInfo());
            listPlugins(view).forEach(p -> p.listRowDoubleClick(e));
        } else {
            RowClickEvent e = new RowClickEvent(c, row);
            c.getListeners(RowClickEventListener.class).forEach(l -> l.entryRowDoubleClick(e));
        }
    }

    /** a hyperlink cell: a list tells its plug-ins and then opens the row's bill unless they cancel */
    private static void hyperlink(HostFormView view, String key, String field, int row) {
        Control c = view.getControl(key == null ? ListView.BILL_LIST : key);
        if (c instanceof BillList) {
            // the clicked row of a list gets the focus first
            ((BillList) c).select(new int[]{row});
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(c, field, row);
        c.getListeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(e));
        if (c instanceof BillList) {
            HyperLinkClickArgs args = new HyperLinkClickArgs(e);
            listPlugins(view).forEach(p -> p.billListHyperLinkClick(args));
            if (!args.isCancel() && view instanceof ListView) {
                ((ListView) view).showBill(((BillList) c).getFocusRowPkId());
            }
        }
    }

    private static List<AbstractListPlugin> listPlugins(HostFormView view) {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** whether the page opened the platform's upload dialog (showUpload) for the control */
    @SuppressWarnings("unchecked")
    private static boolean dialog(HostFormView view, String key) {
        for (Map<String, Object> a : (List<Map<String, Object>>) view.state().get("actions")) {
            if ("showUpload".equals(a.get("action")) && key.equals(a.get("control"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * the temp file urls of the upload: given, or made from files sent as {name, content (base64)};
     * the upload dialog hands each file as an entry {name, url}
     */
    private static Object[] uploaded(JSONObject in, boolean dialog) {
        if (in.getJSONArray("files") == null) {
            return in.getJSONArray("urls").toArray();
        }
        List<Object> urls = new ArrayList<>();
        for (int i = 0; i < in.getJSONArray("files").size(); i++) {
            JSONObject f = in.getJSONArray("files").getJSONObject(i);
            byte[] content = Base64.getDecoder().decode(f.getString("content"));
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(f.getString("name"), new ByteArrayInputStream(content), 3600);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", f.getString("name"));
            entry.put("url", url);
            urls.add(dialog ? entry : url);
        }
        return urls.toArray();
    }

    private static void upload(HostFormView view, String key, Object[] urls) {
        Control c = view.getControl(key);
        BeforeUploadEvent be = new BeforeUploadEvent(c);
        List<UploadListener> ls = c.getListeners(UploadListener.class);
        ls.forEach(l -> l.beforeUpload(be));
        UploadEvent e = new UploadEvent(c, urls);
        ls.forEach(l -> l.upload(e));
        if (!e.isCancel()) {
            ls.forEach(l -> l.afterUpload(e));
        }
    }
}
