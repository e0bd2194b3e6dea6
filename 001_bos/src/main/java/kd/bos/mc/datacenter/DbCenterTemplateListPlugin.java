/*
 * Backs a tree list of data-center templates: picking a tree node shows that template's
 * sub-database rows, each with its database keys joined into one text column. On the first bind in
 * the JVM, the standard templates are rebuilt from the classpath file tpl.json, guarded by a
 * static hash of that file. Toolbar actions run against the selected node, read through getNodeId.
 * They open a modal editor for new or existing rows, remove selected rows after a Yes/No confirm,
 * or add a fixed set of default child templates under a top-level template. Standard templates are
 * rejected by the edit and delete paths.
 */
package kd.bos.mc.datacenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.auditlog.AuditLogTypeEnum;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * @Description 数据中心 - 模板列表
 **/
public class DbCenterTemplateListPlugin extends AbstractListPlugin {

    private static final String FIELD_DB_NUMBER = "dbnumber";
    private static final String FIELD_DB_KEYS = "dbkeys";
    private static final String BUTTON_USE_DEFAULT = "usedefault";
    private static final String BUTTON_NEW = "tblnew";
    private static final String BUTTON_DEL = "tbldel";
    private static final String ROOT_ID = "0";
    private static final Logger LOGGER = LoggerBuilder.gotLogger(DbCenterTemplateListPlugin.class);
    /**
     * Fields handed to MCAduitLog.customOp when rows are deleted, so the audit entry records these
     * template and entry values.
     */
    private static final String[] monitorFields = new String[]{"number", "name", "enable",
            "isleaf", "level", "status", "parent", "entryentity.dbname",
            "entryentity.dbkey"};

    /**
     * Shared by every instance of this plugin in the JVM: 0 means the standard templates have not
     * been synced yet, and it is set only after a transactional update succeeds.
     */
    private static int TPL_JSON_HASH = 0;

    @Override
    public void initialize() {
        // The iscontainnow control is hidden for every user, not only guests.
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow"});
        // Guest users lose every action that changes data: new, delete and use-default.
        if (UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, BUTTON_NEW, BUTTON_DEL, BUTTON_USE_DEFAULT);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only delete and use-default are registered here, and itemClick dispatches on the item
        // key.
        this.addItemClickListeners(BUTTON_DEL, BUTTON_USE_DEFAULT);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Once a sync has succeeded, later binds skip reading tpl.json entirely.
        if (TPL_JSON_HASH != 0) {
            return;
        }
        // 更新标准模板
        try {
            getView().showLoading(new LocaleString("更新标准模板..."));
            // Failures are logged and written to the operation log but not rethrown, so the list
            // still binds with whatever is stored.
            updateStandardTemplates();
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            Tools.addLog("datacenter_templat_entity", "更新标准模板", "执行失败：" + ex.getMessage());
        } finally {
            // The loading mask is hidden in finally so it cannot stay up after an exception.
            getView().hideLoading();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ListView listView = (ListView) this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        String nodeId = (String) treeListView.getTreeModel().getCurrentNodeId();
        TreeView treeView = treeListView.getTreeView();
        // Re-focuses the node that was current before binding, placed under the root id with an
        // empty label, so the tree highlight matches the rows shown.
        treeView.focusNode(new TreeNode(ROOT_ID, nodeId, StringUtils.getEmpty()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so grid rows come from a template's entry rows instead of
        // a plain entity query.
        args.setListDataProvider(new DbCenterTemplateDataProvider());
    }

    class DbCenterTemplateDataProvider extends ListDataProvider {

        public int getRealCount() {
            // The value exists only after getData has run, since getData is the only place that
            // writes realCount to the page cache.
            return Integer.parseInt(DbCenterTemplateListPlugin.this.getPageCache().get("realCount"));
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String nodeId = getNodeId();
            DynamicObjectCollection templates = new DynamicObjectCollection();
            // 1. 树节点
            if (StringUtils.isNumeric(nodeId)) {
                DynamicObject tpl = DbCenterTemplateService.getTemplate(Long.parseLong(nodeId));
                if (Objects.nonNull(tpl)) {
                    templates.add(tpl);
                }
            }
            // 2. 分页取分库
            int index = 0;
            int totalCount = 0;
            EntityType entityType = this.getEntityType();
            DynamicObjectCollection col = new DynamicObjectCollection(entityType, null);
            for (DynamicObject tpl : templates) {
                DynamicObjectCollection dbSources = tpl.getDynamicObjectCollection("entryentity");
                for (DynamicObject dbSource : dbSources) {
                    if (index >= start) {
                        if (index >= start + limit) {
                            // This leaves only the inner loop, and totalCount below still adds the
                            // full entry count, so the pager keeps the true total.
                            break;
                        }
                        // Each grid row takes the entry row's primary key, so selection and
                        // hyperlink clicks later resolve to that entry.
                        DynamicObject db = new DynamicObject(entityType, dbSource.getPkValue());
                        db.set(FIELD_DB_NUMBER, dbSource.get("dbname"));
                        DynamicObjectCollection dbKeys = dbSource.getDynamicObjectCollection("dbkey");
                        // Key entries whose column 1 is null are dropped, the rest are ordered by
                        // the long in column 0, and their base-data numbers are joined with
                        // commas, e.g. "sys,wfs".
                        db.set(FIELD_DB_KEYS, dbKeys.stream().filter(dk -> Objects.nonNull(dk.get(1)))
                                .sorted(Comparator.comparingLong(dk -> dk.getLong(0)))
                                .map(dk -> ((DynamicObject) dk.get(1)).getString("number"))
                                .collect(Collectors.joining(",")));
                        col.add(db);
                    }
                    index++;
                }
                totalCount += dbSources.size();
            }
            this.getQueryResult().setCollection(col);
            this.getQueryResult().setDataCount(totalCount);
            this.getQueryResult().setBillDataCount(totalCount);
            // Stored as text so getRealCount can return the same total on later requests.
            DbCenterTemplateListPlugin.this.getPageCache().put("realCount", String.valueOf(totalCount));
            return col;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Read once here so every branch acts on the node selected at click time.
        String nodeId = getNodeId();
        switch (evt.getItemKey()) {
            case BUTTON_NEW: {
                if (DbCenterTemplateService.isStandard(nodeId)) {
                    getView().showTipNotification("标准模板不可编辑");
                    return;
                }
                // A pk of 0 tells showForm and the dialog that a new sub-database is being added.
                showForm(0L);
                break;
            }
            case BUTTON_DEL: {
                if (DbCenterTemplateService.isStandard(nodeId)) {
                    getView().showTipNotification("标准模板不可编辑");
                    return;
                }
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.isEmpty()) {
                    getView().showTipNotification("请选择需要删除的数据");
                    return;
                }
                String tplName = DbCenterTemplateService.getNameById(Long.parseLong(nodeId));
                // Only asks for confirmation; the removal runs in confirmCallBack when the Yes
                // button is chosen for callback id tbldel.
                this.getView().showConfirm(String.format("确认删除[%s]下的%s个分库？", tplName, selectedRows.size()),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DEL));
                break;
            }
            case BUTTON_USE_DEFAULT: {
                // The root "0" and non-numeric ids are rejected because defaults must belong to a
                // real template.
                if (!StringUtils.isNumeric(nodeId) || ROOT_ID.equals(nodeId)) {
                    getView().showTipNotification("请先选中所属节点");
                    return;
                }
                long id = Long.parseLong(nodeId);
                long parent = DbCenterTemplateService.getParentById(id);
                // Only templates whose parent is 0, i.e. top-level ones, may receive default
                // children.
                if (0L != parent) {
                    getView().showTipNotification("只能对父节点进行新增操作");
                    return;
                }
                useDefaultTemplates(id);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // No, or closing the box, leaves the data untouched.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        if (BUTTON_DEL.equals(e.getCallBackId())) {
            BillList billList = this.getControl("billlistap");
            // The selection is read again here because it may have changed while the confirm box
            // was open.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            DynamicObject template = DbCenterTemplateService.getTemplate(Long.parseLong(getNodeId()));
            if (Objects.isNull(template)) {
                return;
            }
            DynamicObjectCollection dbSources = template.getDynamicObjectCollection("entryentity");
            if (dbSources.isEmpty()) {
                return;
            }
            List<Integer> orders = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                // Each row key is taken as a position in the template's entryentity, matching the
                // order getData used to build the rows.
                orders.add(row.getRowKey());
            }
            // Positions are removed from highest to lowest so each removal does not shift the ones
            // still pending: with keys 1 and 3, index 3 goes first, whereas going up would delete
            // index 1 and then the former index 4.
            orders.sort(Comparator.comparingInt(Integer::intValue).reversed());
            for (Integer order : orders) {
                dbSources.remove(order.intValue());
            }
            // The removed entries' database names are collected only for the success and failure
            // messages.
            List<String> dbSourceList = dbSources.getDeleteRows().stream().map(deleteRow -> deleteRow.getString("dbname")).collect(Collectors.toList());
            // The audit record and the save share a new transaction, so a failure in either rolls
            // both back.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    // 操作审计日志
                    MCAduitLog.customOp(
                            new DynamicObject[]{template},
                            false,
                            true,
                            null,
                            auditlog ->
                            {
                                auditlog.setOpname(AuditLogTypeEnum.DEL.getCode());
                                return auditlog;
                            },
                            monitorFields);
                    // Saving the template persists it without the removed entry rows.
                    SaveServiceHelper.save(new DynamicObject[]{template});
                    Tools.addLog("datacenter_templat_entity", "删除分库", String.format("删除模板[%s]下的分库%s成功", template.getString("number"), dbSourceList));
                    getView().showSuccessNotification("删除分库成功");
                } catch (Exception exception) {
                    // The exception is not rethrown; rollback is marked and the user gets an error
                    // naming the template and databases.
                    handle.markRollback();
                    getView().showErrorNotification(String.format("删除模板[%s]下的分库%s失败", template.getString("number"), dbSourceList));
                }
            }
            // Refresh and clear run whether the save succeeded or not, so the grid reloads from
            // stored data.
            billList.refresh();
            billList.clearSelection();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is always cancelled; only the dbnumber column opens the
        // editor.
        args.setCancel(true);

        // 数据库名设置单击跳转
        if (!FIELD_DB_NUMBER.equals(args.getFieldName())) {
            return;
        }
        String nodeId = getNodeId();
        if (DbCenterTemplateService.isStandard(nodeId)) {
            getView().showTipNotification("标准模板不可编辑");
            return;
        }
        BillList billList = this.getControl("billlistap");
        // The focused row's pk is the entry row pk assigned in getData.
        long pkId = (long) billList.getFocusRowPkId();
        showForm(pkId);
    }

    private void showForm(long pkId) {
        String nodeId = getNodeId();
        // The root node and non-numeric ids carry no template to attach the sub-database to.
        if (!StringUtils.isNumeric(nodeId) || ROOT_ID.equals(nodeId)) {
            getView().showTipNotification("请选择模板进行操作");
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_db_template_dialog");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("type", "dbSource");
        fsp.setCustomParam("id", Long.parseLong(nodeId));
        // 0 for a new sub-database, otherwise the entry row pk being edited; the caption below
        // follows the same rule.
        fsp.setCustomParam("dbKeyId", pkId);
        fsp.setCaption(pkId > 0 ? "编辑分库" : "新增分库");
        this.getView().showForm(fsp);
    }

    private void updateStandardTemplates() throws Exception {
        String filename = "tpl.json";
        JSONObject src;
        int jsonHash;
        ClassLoader classLoader = getClass().getClassLoader();
        // tpl.json is read from the plugin's own class loader, and a missing resource raises an
        // exception that beforeBindData logs.
        try (InputStream inputStream = classLoader.getResourceAsStream(filename)) {
            if (Objects.isNull(inputStream)) {
                throw new Exception("Got file error: " + filename);
            }
            String json = IOUtils.toString(inputStream);
            // The text's hash is compared with the hash stored after the last successful sync, so
            // an unchanged file is never parsed again.
            jsonHash = json.hashCode();
            // 文件没变，不用更新
            if (jsonHash == TPL_JSON_HASH) {
                return;
            }
            src = JSONObject.parseObject(json);
        }
        // Nothing is written when parsing yields no object.
        if (Objects.isNull(src)) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 更新模板
                updateStandardTemplates(src);
                // The hash is recorded only after the update succeeds, so a failed update leaves
                // it at 0 and the next bind tries again.
                TPL_JSON_HASH = jsonHash;
            } catch (Exception ex) {
                // The exception is not rethrown, so beforeBindData's error log is not reached on
                // this path.
                tx.markRollback();
            }
        }
    }

    private void updateStandardTemplates(JSONObject src) {
        // 插入或更新根节点
        DynamicObject tenant = template(src, 0L);
        // The root is saved on its own first so its primary key, taken from the JSON id, can
        // become the children's parent.
        save(Collections.singletonList(tenant));
        long parent = (long) tenant.getPkValue();
        JSONArray subs = src.getJSONArray("children");
        List<DynamicObject> list = new ArrayList<>(subs.size());
        // 插入或更新子节点
        for (Object o : subs) {
            JSONObject sub = (JSONObject) o;
            JSONArray keys = sub.getJSONArray("keys");
            // Maps each key number listed for this child to its base-data id; numbers without a
            // match are skipped below.
            Map<String, Long> keyIdMap = DbKeyService.getNumberIdMap(keys);
            // Each child in the JSON array gets exactly one entry row, numbered seq 1 and named
            // after the child.
            DynamicObject child = template(sub, parent);
            // 插入分库
            DynamicObjectCollection dbSources = child.getDynamicObjectCollection("entryentity");
            DynamicObject db = dbSources.addNew();
            db.set("seq", 1);
            db.set("dbname", sub.getString("name"));
            // 插入分库Key
            DynamicObjectCollection dbKeyList = db.getDynamicObjectCollection("dbkey");
            Set<String> existKeys = dbKeyList.stream().map(dk -> dk.getString("number")).collect(Collectors.toSet());
            for (Object ko : keys) {
                String key = (String) ko;
                // Numbers already present on the entry row are not added twice.
                if (existKeys.contains(key)) {
                    continue;
                }
                Long baseDataId = keyIdMap.get(key);
                if (Objects.isNull(baseDataId)) {
                    continue;
                }
                DynamicObject dbKeyTpl = dbKeyList.addNew();
                dbKeyTpl.set("fbaseDataId", baseDataId);
            }
            list.add(child);
        }
        // All children are written together after the loop, using the same delete-then-save as the
        // root.
        save(list);
    }

    private void save(List<DynamicObject> list) {
        Set<String> set = list.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        // Stored rows with the same numbers are deleted first, so saving acts as a replace keyed
        // by number.
        DeleteServiceHelper.delete("datacenter_templat_entity", new QFilter[]{
                new QFilter("number", "in", set)
        });
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    private DynamicObject template(JSONObject src, long parentId) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
        // The primary key comes from the JSON id, and masterid below copies it, keeping standard
        // templates at stable ids.
        data.set("id", src.get("id"));
        data.set("number", src.get("number"));
        data.set("name", src.get("name"));
        data.set("parent", parentId);
        data.set("masterid", data.getPkValue());
        data.set("enable", CommonUtils.getBooleanValue(true));
        data.set("isleaf", Boolean.TRUE);
        data.set("level", 1);
        data.set("status", "A");
        // Timestamps are epoch milliseconds here, while useDefaultTemplates stores a Date.
        data.set("createtime", System.currentTimeMillis());
        data.set("modifytime", System.currentTimeMillis());
        return data;
    }

    /**
     * 新增默认子模板
     */
    private void useDefaultTemplates(long parent) {
        // A parent id with no stored template stops before anything is built.
        DynamicObject parentTpl = DbCenterTemplateService.getTemplate(parent);
        if (Objects.isNull(parentTpl)) {
            getView().showTipNotification("所属模板数据不存在");
            return;
        }
        String parentNumber = parentTpl.getString("number");
        List<Map<String, String>> defaultTemplates = getDefaultTemplates();
        Date now = new Date();
        List<String> createdTplList = new ArrayList<>(defaultTemplates.size());
        // The database keys already used by this parent's children, so defaults already covered
        // are not repeated.
        List<String> dbKeys = DbCenterTemplateService.getChildrenDbKeys(parent);
        List<DynamicObject> dataList = new ArrayList<>(defaultTemplates.size());
        for (Map<String, String> tpl : defaultTemplates) {
            String defaultKey = tpl.get("dbkey");
            // The whole comma-separated key string is compared, e.g. "drp,kmall", not each key on
            // its own.
            if (dbKeys.contains(defaultKey)) {
                continue;
            }
            String defaultNumber = tpl.get("number");
            // Child numbers join the parent number and the default number, e.g. parent "T1" with
            // "fi" gives "T1_fi", and an existing number is skipped.
            String newNumber = String.format("%s_%s", parentNumber, defaultNumber);
            if (DbCenterTemplateService.exists(newNumber)) {
                continue;
            }
            String defaultName = tpl.get("dbname");
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
            data.set("number", newNumber);
            data.set("name", defaultName);
            data.set("parent", parent);
            data.set("masterid", data.getPkValue());
            data.set("enable", CommonUtils.getBooleanValue(true));
            data.set("isleaf", Boolean.TRUE);
            data.set("level", 1);
            data.set("status", "A");
            data.set("createtime", now);
            data.set("modifytime", now);
            DynamicObjectCollection dbSources = data.getDynamicObjectCollection("entryentity");
            DynamicObject db = dbSources.addNew();
            db.set("seq", 1);
            db.set("dbname", defaultName);
            // Each listed key is looked up by number, and keys with no stored record are left off
            // the entry row.
            String[] keys = defaultKey.split(",");
            for (String key : keys) {
                DynamicObject keyObject = DbKeyService.getByNumber(key);
                if (!Objects.isNull(keyObject)) {
                    DynamicObjectCollection dbKeyList = db.getDynamicObjectCollection("dbkey");
                    DynamicObject dbKeyTpl = dbKeyList.addNew();
                    dbKeyTpl.set("fbaseDataId", keyObject.getPkValue());
                }
            }
            dataList.add(data);
            createdTplList.add(newNumber);
        }
        // The save runs even when every default was skipped, in which case the array is empty.
        SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
        // Nothing was new, so the message says all defaults already exist and neither the view
        // refresh nor the log entry happens.
        if (createdTplList.isEmpty()) {
            getView().showSuccessNotification("所有默认子模板已创建成功，可自行对各模板信息进行编辑");
            return;
        }
        getView().showSuccessNotification(String.format("子模板[%s]创建成功", String.join(",", createdTplList)));
        getView().updateView();
        Tools.addLog("datacenter_templat_entity", "新增默认子模板", String.format("模板[%s]新增默认子模板成功", parentNumber));
    }

    /**
     * Six fixed defaults, in the order meta, sys, fi, drp, scm, hr, each with a number suffix, a
     * comma-separated key list and a database name.
     */
    private static List<Map<String, String>> getDefaultTemplates() {
        List<Map<String, String>> list = new ArrayList<>(8);
        Map<String, String> meta = new HashMap<>();
        meta.put("number", "meta");
        meta.put("dbkey", "sys.meta");
        meta.put("dbname", "元数据库");
        list.add(meta);
        Map<String, String> sys = new HashMap<>();
        sys.put("number", "sys");
        sys.put("dbkey", "sys,sys.barcode,wfs,log,aidb,mbr,apay,icc,eip");
        sys.put("dbname", "系统库");
        list.add(sys);
        Map<String, String> fi = new HashMap<>();
        fi.put("number", "fi");
        fi.put("dbkey", "fi,cal,tmc,bdai,epm,imc,ismc,taxc");
        fi.put("dbname", "财务库");
        list.add(fi);
        Map<String, String> drp = new HashMap<>();
        drp.put("number", "drp");
        drp.put("dbkey", "drp,kmall");
        drp.put("dbname", "渠道库");
        list.add(drp);
        Map<String, String> scm = new HashMap<>();
        scm.put("number", "scm");
        scm.put("dbkey", "scm,qmc,emc,phm,cr");
        scm.put("dbname", "供应链库");
        list.add(scm);
        Map<String, String> hr = new HashMap<>();
        hr.put("number", "hr");
        hr.put("dbkey", "hr,hwsc,hpdi,hspp,swc,odc");
        hr.put("dbname", "HR库");
        list.add(hr);
        return list;
    }

    private String getNodeId() {
        ListView listView = (ListView) this.getView();
        // Returns the current tree node id as a string; numeric ids are template ids and "0" is
        // the root.
        return (String) listView.getTreeListView().getTreeModel().getCurrentNodeId();
    }

}
