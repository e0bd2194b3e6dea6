// Host-internal: a page: its plug-ins called in the host's order, its model and controls, and what the user sees
// (messages, confirms waiting for an answer, child pages, visible/enabled states, URLs, downloads).
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.data.EntityProperty;
import kd.bos.host.data.Operations;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.upload.UploadOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simulates a form page in memory. open either returns a page that is still open under the
 * requested page id, or builds a new page (a ListView for lists). It loads the page's plug-ins by
 * reflection and runs them in order through setView, initialize, registerListener and preOpenForm,
 * then data loading and the bind events. A page is registered in the static page map only when no
 * plug-in cancelled preOpenForm. Nothing is rendered: messages, waiting confirms, child pages,
 * visible and enabled states, URLs, downloads and client actions are recorded in fields that
 * state() returns as plain maps. answerConfirm and close feed the user's answers back to plug-ins,
 * and request queues close callbacks on a thread-local list so parents hear them only after the
 * whole action has run.
 */
public class HostFormView implements IFormView {
    private static final Logger LOG = LoggerFactory.getLogger(HostFormView.class);
    private static final Map<String, HostFormView> PAGES = new ConcurrentHashMap<>();
    private static final ThreadLocal<List<Runnable>> CLOSINGS = new ThreadLocal<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.ext.form.control."};

    protected FormShowParameter param;
    protected FormMeta meta;
    protected HostFormView parent;
    protected HostDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private IPageCache pageCache;
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Map<String, Object>> confirms = new ArrayList<>();
    private final List<String> children = new ArrayList<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private boolean closing;
    private OperationStatus status;
    private String loading;
    private String caption;

    /** opens a page for the show parameter, as a child of the parent page (or a top page); null when a plug-in refused */
    public static HostFormView open(FormShowParameter p, HostFormView parent) {
        if (p.getPageId() != null) {
            HostFormView shown = PAGES.get(p.getPageId());
            if (shown != null && !shown.closed) {
                return shown;
            }
        }
        boolean list = p instanceof ListShowParameter || "list".equals(FormMeta.get(p.getFormId()).type);
        HostFormView v = list ? new ListView() : new HostFormView();
        return v.openPage(p, parent) ? v : null;
    }

    public static HostFormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** the form id whose metadata the page uses */
    protected String metaFormId(FormShowParameter p) {
        return p.getFormId();
    }

    /** the plug-in classes of the page */
    protected List<String> pluginClasses() {
        return meta.plugins;
    }

    private boolean openPage(FormShowParameter p, HostFormView parent) {
        this.param = p;
        this.parent = parent;
        this.meta = FormMeta.get(metaFormId(p));
        if (!meta.exists) {
            throw new IllegalArgumentException("表单不存在：" + meta.id);
        }
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.param.getFormId());
            p.setRootPageId(parent.param.getRootPageId());
        } else {
            p.setRootPageId(p.getPageId());
        }
        this.status = p.getStatus();
        this.pageCache = new PageCache(p.getPageId());
        this.model = new HostDataModel(this, meta.entity, meta.id);
        List<String> classes = new ArrayList<>(pluginClasses());
        classes.addAll(p.getCustPlugins());
        for (String c : classes) {
            try {
                plugins.add((IFormPlugin) Class.forName(c, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("表单插件加载失败：" + c, e);
            }
        }
        EventObject eo = new EventObject(this);
        for (IFormPlugin pl : plugins) {
            pl.setView(this);
        }
        for (IFormPlugin pl : plugins) {
            pl.initialize();
        }
        for (IFormPlugin pl : plugins) {
            pl.registerListener(eo);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (IFormPlugin pl : plugins) {
            pl.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            return false;
        }
        PAGES.put(p.getPageId(), this);
        if (parent != null) {
            parent.children.add(p.getPageId());
        }
        loadData();
        for (IFormPlugin pl : plugins) {
            pl.beforeBindData(eo);
        }
        bindData();
        for (IFormPlugin pl : plugins) {
            pl.afterBindData(eo);
        }
        // the lists placed on a form load their rows once it is shown
        for (String key : meta.controlKeys()) {
            if (!(this instanceof ListView) && "BillList".equals(meta.controlType(key))) {
                ((kd.bos.list.BillList) getControl(key)).refresh();
            }
        }
        return true;
    }

    protected void loadData() {
        LoadDataEventArgs le = new LoadDataEventArgs(this);
        for (IFormPlugin pl : plugins) {
            pl.loadData(le);
        }
        EventObject eo = new EventObject(this);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (Boolean.TRUE.equals(param.getCustomParam("iscopy")) && pk != null) {
            // 复制：以所选数据的副本新建
            model.load(pk);
            copyData();
            return;
        }
        if (le.getDataEntity() != null || pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty()) {
            if (le.getDataEntity() != null) {
                model.setData(le.getDataEntity());
            } else {
                model.load(pk);
            }
            for (IFormPlugin pl : plugins) {
                pl.afterLoadData(eo);
            }
        } else {
            model.createNewData();
            for (IFormPlugin pl : plugins) {
                pl.afterCreateNewData(eo);
            }
        }
    }

    /** the copy operation: the page's data becomes a new copy of itself (no ids), then afterCopyData */
    protected void copyData() {
        model.setData((DynamicObject) OrmUtils.clone(model.getDataEntity(), false, true));
        setStatus(OperationStatus.ADDNEW);
        param.setStatus(OperationStatus.ADDNEW);
        EventObject eo = new EventObject(this);
        for (IFormPlugin pl : plugins) {
            pl.afterCopyData(eo);
        }
    }

    /** binds the entry grids (and lists) to their data */
    protected void bindData() {
        for (Control c : new ArrayList<>(controls.values())) {
            bind(c);
        }
    }

    private void bind(Control c) {
        if (!(c instanceof EntryGrid) || c.getListeners(EntryGridBindDataListener.class).isEmpty()) {
            return;
        }
        String key = ((EntryGrid) c).getEntryKey();
        List<RowDataEntity> rows = new ArrayList<>();
        int i = 0;
        for (DynamicObject row : model.getEntryEntity(key)) {
            rows.add(new RowDataEntity(i++, row));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(c, rows);
        for (EntryGridBindDataListener l : c.getListeners(EntryGridBindDataListener.class)) {
            l.entryGridBindData(e);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMeta getMeta() {
        return meta;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entity == null ? meta.id : meta.entity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs a = new OnGetControlArgs(this, key);
            for (IFormPlugin pl : plugins) {
                pl.onGetControl(a);
            }
            c = a.getControl() != null ? a.getControl() : createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            if (c instanceof Tab) {
                for (String k : meta.children(key)) {
                    ((Tab) c).getItems().add(getControl(k));
                }
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        String type = meta.controlType(key);
        if (type != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("未知的控件类型：" + type);
        }
        Object p = model.getDataEntityType().getProperties().get(key);
        if (!(p instanceof EntityProperty)) {
            return new Control();
        }
        EntityProperty ep = (EntityProperty) p;
        if (ep.kind == EntityProperty.Kind.BASEDATA) {
            return new BasedataEdit();
        }
        if (ep.kind == EntityProperty.Kind.MULBASEDATA) {
            return new MulBasedataEdit();
        }
        if (ep.kind == EntityProperty.Kind.ENTRY) {
            return new EntryGrid();
        }
        return "largetext".equals(ep.type) ? new LargeTextEdit() : new FieldEdit();
    }

    /** host: the controls made so far */
    public Map<String, Control> getControls() {
        return controls;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, value) -> {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("action", name);
                a.put("param", value);
                actions.add(a);
            };
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        HostFormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    /** closes the page as the user does; the parent's plug-in named by the close callback hears it */
    @Override
    public void close() {
        if (closed || closing) {
            return;
        }
        closing = true;
        try {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            for (IFormPlugin pl : plugins) {
                pl.beforeClosed(e);
            }
            if (e.isCancel()) {
                return;
            }
        } finally {
            closing = false;
        }
        closed = true;
        if (parent != null && param.getCloseCallBack() != null) {
            List<Runnable> pending = CLOSINGS.get();
            if (pending == null) {
                closedCallBack();
            } else {
                pending.add(this::closedCallBack);
            }
        }
    }

    /** the parent's plug-in named by the close callback hears the close, with the data returned until then */
    private void closedCallBack() {
        String cls = param.getCloseCallBack().getClassName();
        ClosedCallBackEvent ce = new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
        for (IFormPlugin pl : parent.plugins) {
            if (cls == null || cls.equals(pl.getClass().getName())) {
                pl.closedCallBack(ce);
            }
        }
    }

    /** runs what a user does in one request; pages closed meanwhile call back their parents at its end, as the host does */
    public static void request(Runnable action) {
        List<Runnable> pending = new ArrayList<>();
        CLOSINGS.set(pending);
        try {
            action.run();
            while (!pending.isEmpty()) {
                pending.remove(0).run();
            }
        } finally {
            CLOSINGS.remove();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    /** runs an operation of the page: beforeDoOperation, the operation (with the entity's op plug-ins), afterDoOperation */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta.operationType(operateKey);
        String kind = type.contains(":") ? type.substring(0, type.indexOf(':')) : type;
        FormOperate op = "save".equals(kind) ? new Save() : "newentry".equals(kind) ? new NewEntry()
                : "deleteentry".equals(kind) ? new DeleteEntry() : "donothing".equals(kind) ? new Donothing() : new FormOperate();
        op.setOperateKey(operateKey);
        op.setOption(option);
        prepare(op);
        BeforeDoOperationEventArgs b = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin pl : plugins) {
            pl.beforeDoOperation(b);
        }
        OperationResult r = new OperationResult();
        if (b.isCancel()) {
            r.setSuccess(false);
            return r;
        }
        try {
            r = operate(kind, type.contains(":") ? type.substring(type.indexOf(':') + 1) : null, operateKey, r);
        } catch (RuntimeException e) {
            LOG.error("operation {} of {} failed", operateKey, meta.id, e);
            r = new OperationResult();
            r.setSuccess(false);
            r.addErrorInfo(String.valueOf(e.getMessage()));
            showErrorNotification(PageState.message(r));
        }
        AfterDoOperationEventArgs a = new AfterDoOperationEventArgs(op, operateKey, r);
        for (IFormPlugin pl : plugins) {
            pl.afterDoOperation(a);
        }
        return r;
    }

    /** host: lets a list fill the operation with its focused row */
    protected void prepare(FormOperate op) {
    }

    protected OperationResult operate(String kind, String entry, String operateKey, OperationResult r) {
        switch (kind) {
            case "save":
            case "delete":
                if (!stored()) {
                    return r;
                }
                r = execute(operateKey);
                if (r.isSuccess()) {
                    model.setDataChanged(false);
                    if ("save".equals(kind)) {
                        showSuccessNotification("保存成功");
                    }
                } else {
                    showErrorNotification(PageState.message(r));
                }
                return r;
            case "newentry":
                model.createNewEntryRow(entry == null ? "entryentity" : entry);
                return r;
            case "deleteentry": {
                String key = entry == null ? "entryentity" : entry;
                EntryGrid grid = getControl(key);
                int[] rows = grid.getSelectRows();
                model.deleteEntryRows(key, rows.length > 0 ? rows : new int[]{model.getEntryCurrentRowIndex(key)});
                grid.clearEntryState();
                return r;
            }
            case "refresh":
                if (model.getDataEntity().getPkValue() != null && !"0".equals(String.valueOf(model.getDataEntity().getPkValue()))) {
                    model.load(model.getDataEntity().getPkValue());
                    // the reloaded data is bound again, as when the page opens
                    EventObject eo = new EventObject(this);
                    plugins.forEach(pl -> pl.afterLoadData(eo));
                    plugins.forEach(pl -> pl.beforeBindData(eo));
                    bindData();
                    plugins.forEach(pl -> pl.afterBindData(eo));
                }
                return r;
            case "close":
                close();
                return r;
            case "reset":
                model.createNewData();
                return r;
            case "copy":
                copyData();
                EventObject eo = new EventObject(this);
                plugins.forEach(pl -> pl.beforeBindData(eo));
                bindData();
                plugins.forEach(pl -> pl.afterBindData(eo));
                return r;
            default:
                return !stored() || Operations.plugins(model.getEntity(), operateKey).isEmpty() ? r
                        : execute(operateKey);
        }
    }

    /** the operation service works on a copy of the page's data (as when it is sent to the service); the page gets the saved id back */
    private OperationResult execute(String operateKey) {
        DynamicObject data = model.getDataEntity();
        DynamicObject copy = (DynamicObject) OrmUtils.clone(data, false, false);
        // 送到操作服务的数据带着它的状态（是否已在库中）
        copy.getDataEntityState().setFromDatabase(data.getDataEntityState().getFromDatabase(), false);
        OperationResult r = Operations.execute(model.getEntity(), operateKey, new DynamicObject[]{copy});
        data.set("id", copy.getPkValue());
        // 保存后页面的数据已在库中，不再是新数据
        data.getDataEntityState().setFromDatabase(copy.getDataEntityState().getFromDatabase(), true);
        return r;
    }

    /** whether the page's data is stored by its operations (bills and base data; a dynamic form keeps nothing) */
    private boolean stored() {
        return !model.isLazy() && !"form".equals(meta.type);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            this.enabled.put(k, enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** the platform refreshes the whole page as at its opening: the bind events run again around the grids' binding */
    @Override
    public void updateView() {
        EventObject eo = new EventObject(this);
        for (IFormPlugin pl : plugins) {
            pl.beforeBindData(eo);
        }
        bindData();
        for (IFormPlugin pl : plugins) {
            pl.afterBindData(eo);
        }
    }

    @Override
    public void updateView(String key) {
        Control c = controls.get(key);
        if (c != null) {
            bind(c);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        getControl(key).getProps().putAll(props);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the other page's changes are already in its recorded state
    }

    private synchronized void message(String type, String msg, String detail) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("message", msg);
        if (detail != null) {
            m.put("detail", detail);
        }
        messages.add(m);
    }

    @Override
    public void showMessage(String msg) {
        message("message", msg, null);
    }

    /**
     * The message type is ignored in this stub, and the entry is recorded as a plain "message"
     * whatever type is passed. In the platform, the type chooses which kind of message box is
     * shown.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        message("message", msg, detail);
    }

    @Override
    public void showErrMessage(String errorCode, String msg) {
        message("error", errorCode, msg);
    }

    @Override
    public void showTipNotification(String msg) {
        message("tip", msg, null);
    }

    /**
     * The time argument is dropped, so this records the same entry as the one-argument form. In
     * the platform, time sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String msg, Integer time) {
        message("tip", msg, null);
    }

    @Override
    public void showErrorNotification(String msg) {
        message("errorNotification", msg, null);
    }

    @Override
    public void showSuccessNotification(String msg) {
        message("success", msg, null);
    }

    /**
     * As with tips, the display time is ignored here and only the text is recorded. The platform
     * uses it for how long the notification is shown.
     */
    @Override
    public void showSuccessNotification(String msg, Integer time) {
        message("success", msg, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public synchronized void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("message", msg);
        c.put("detail", detail);
        c.put("options", options.name());
        c.put("callBackId", listener == null ? null : listener.getCallBackId());
        c.put("listener", listener);
        confirms.add(c);
    }

    /** the user answers the confirm box (the oldest one, or the one with the call back id) */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        Map<String, Object> c = null;
        for (Map<String, Object> x : confirms) {
            if (callBackId == null || callBackId.equals(x.get("callBackId"))) {
                c = x;
                break;
            }
        }
        if (c == null) {
            throw new IllegalStateException("没有等待回答的确认框：" + callBackId);
        }
        confirms.remove(c);
        if (result == MessageBoxResult.OK && MessageBoxOptions.OKCancel.name().equals(c.get("options"))) {
            // 平台对“确定/取消”框的“确定”回答 Yes
            result = MessageBoxResult.Yes;
        }
        ConfirmCallBackListener l = (ConfirmCallBackListener) c.get("listener");
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        for (IFormPlugin pl : plugins) {
            if (l.getClassName() == null || l.getClassName().equals(pl.getClass().getName())) {
                pl.confirmCallBack(e);
            }
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        caption = title == null ? null : title.getLocaleValue();
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = text == null ? "" : text.toString();
    }

    @Override
    public void showProgressLoading(LocaleString text, int percent) {
        loading = (text == null ? "" : text.toString()) + " " + percent + "%";
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    @Override
    public void showUpload(UploadOption option, String controlKey) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("action", "showUpload");
        a.put("control", controlKey);
        a.put("option", PageState.plain(option));
        actions.add(a);
    }

    @Override
    public synchronized void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public synchronized void download(String url) {
        downloads.add(url);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("action", command);
        a.put("param", args);
        actions.add(a);
    }

    /** host: what the user sees of the page */
    public synchronized Map<String, Object> state() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("pageId", getPageId());
        s.put("formId", param.getFormId());
        s.put("parentPageId", parent == null ? null : parent.getPageId());
        s.put("closed", closed);
        s.put("status", status == null ? null : status.name());
        s.put("caption", caption == null ? param.getCaption() : caption);
        s.put("customParams", param.getCustomParams());
        s.put("values", PageState.values(model.getDataEntity()));
        s.put("dataChanged", model.getDataChanged());
        s.put("messages", messages);
        List<Map<String, Object>> pending = new ArrayList<>();
        for (Map<String, Object> c : confirms) {
            Map<String, Object> m = new LinkedHashMap<>(c);
            m.remove("listener");
            pending.add(m);
        }
        s.put("confirms", pending);
        List<Map<String, Object>> kids = new ArrayList<>();
        for (String id : children) {
            HostFormView v = PAGES.get(id);
            Map<String, Object> k = new LinkedHashMap<>();
            k.put("pageId", id);
            k.put("formId", v.param.getFormId());
            k.put("showType", v.param.getOpenStyle().getShowType().name());
            k.put("closed", v.closed);
            kids.add(k);
        }
        s.put("children", kids);
        s.put("visible", visible);
        s.put("enabled", enabled);
        s.put("urls", urls);
        s.put("downloads", downloads);
        s.put("actions", actions);
        s.put("loading", loading);
        s.put("returnData", PageState.plain(returnData));
        Map<String, Object> cs = new LinkedHashMap<>();
        for (Map.Entry<String, Control> e : controls.entrySet()) {
            if (!e.getValue().getProps().isEmpty()) {
                cs.put(e.getKey(), PageState.plain(e.getValue().getProps()));
            }
        }
        s.put("controls", cs);
        return s;
    }
}
