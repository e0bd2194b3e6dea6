/*
 * Drives a modal dialog with two modes, chosen by the "type" custom parameter: editing a
 * template's number and name, or editing one database entry (database name plus split keys) inside
 * a template's entry list. beforeBindData hides the other mode's fields and loads existing values,
 * and afterBindData makes standard templates read-only. The save toolbar item validates, then
 * saves in a new transaction with an audit record and a log line. It then notifies and refreshes
 * the parent view and closes. Any validation or save failure is thrown as an exception whose
 * message is shown as a tip, and the dialog stays open.
 */
package kd.bos.mc.datacenter;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.auditlog.AuditLogTypeEnum;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 编辑分库模板插件
 */
public class DbCenterTemplateOperatePlugin extends AbstractFormPlugin {

    /**
     * Default mode when "type" is missing or empty; any other non-empty value selects
     * database-entry mode.
     */
    private static final String TYPE_TEMPLATE = "dbTemplate";

    /**
     * Parent id of the tree root; a template saved under it is a top-level group, not a leaf.
     */
    private static final String ROOT_ID = "0";

    private static final String MAIN_LIST = "entryentity";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DB_NAME = "dbname";
    private static final String FIELD_DB_KEY = "dbkey";

    private static final String BUTTON_SAVE = "save";

    /**
     * 审计日志监控字段
     */
    private static final String[] monitorFields = new String[]{FIELD_NUMBER, FIELD_NAME, "enable", "isleaf", "level", "status", "parent", MAIN_LIST + "." + FIELD_DB_NAME, MAIN_LIST + "." + FIELD_DB_KEY};

    @Override
    public void registerListener(EventObject e) {
        // Only items of the "toolbarap" toolbar reach itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * 编辑数据界面打开前赋值处理
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String type = (String) fsp.getCustomParam("type");
        // A missing id becomes 0 through getLong, and 0 means a new template is being created.
        long id = this.getLong(fsp.getCustomParam("id"));
        if (StringUtils.isEmpty(type)) {
            type = TYPE_TEMPLATE;
        }

        if (TYPE_TEMPLATE.equals(type)) {
            // Each mode hides the other mode's fields, so one dialog layout serves both templates
            // and database entries.
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_DB_NAME, FIELD_DB_KEY});
            this.showDbTemplate(id);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_NUMBER, FIELD_NAME});
            // A dbKeyId of 0 means a new database entry, so showDbSource leaves the fields empty.
            this.showDbSource(id, this.getLong(fsp.getCustomParam("dbKeyId")));
        }

    }

    /**
     * 编辑数据界面加载后处理
     * 标准模板只读
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        long id = this.getLong(fsp.getCustomParam("id"));

        // Runs after values are bound, so a standard template is still shown but cannot be
        // changed.
        if (DbCenterTemplateService.isStandard(id)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 保存按钮处理
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Other toolbar items are ignored by this handler.
        if (!BUTTON_SAVE.equals(evt.getItemKey())) {
            return;
        }

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String type = (String) fsp.getCustomParam("type");
        long id = this.getLong(fsp.getCustomParam("id"));
        if (StringUtils.isEmpty(type)) {
            type = TYPE_TEMPLATE;
        }
        // Both save methods signal invalid input by throwing; the message becomes a tip and the
        // early return keeps the dialog open for correction.
        try {
            if (TYPE_TEMPLATE.equals(type)) {
                this.saveDbTemplate(id);
            } else {
                this.saveDbSource(id, this.getLong(fsp.getCustomParam("dbKeyId")));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        // A parent view exists when the dialog was opened from another form; its refresh and
        // success message are sent along before this dialog closes.
        IFormView parentView = this.getView().getParentView();
        if (Objects.nonNull(parentView)) {
            String msg = String.format("保存%s成功", TYPE_TEMPLATE.equals(type) ? "模板" : "分库");
            parentView.showSuccessNotification(msg);
            parentView.updateView();
            this.getView().sendFormAction(parentView);
        }

        this.getView().close();
    }

    /**
     * 界面显示分库模板
     *
     * @param id
     */
    private void showDbTemplate(long id) {
        // A new template starts with empty number and name.
        if (id == 0L) {
            return;
        }

        DynamicObject template = DbCenterTemplateService.getTemplate(id);
        if (Objects.isNull(template)) {
            this.getView().showErrorNotification(String.format("分库模板[%s]不存在", id));
            return;
        }

        this.getModel().setValue(FIELD_NUMBER, template.get(FIELD_NUMBER));
        this.getModel().setValue(FIELD_NAME, template.get(FIELD_NAME));
    }

    /**
     * 界面显示分库
     *
     * @param id     当前数据库模板
     * @param dbKeyId 当前选择的数据库ID
     */
    private void showDbSource(long id, long dbKeyId) {
        // 获取当前数据库模板
        DynamicObject template = this.getCurrentTemplate(id);
        if (template == null) {
            return;
        }

        if (dbKeyId == 0L) {
            return;
        }

        // 获取数据库
        DynamicObjectCollection dbSources = template.getDynamicObjectCollection(MAIN_LIST);
        for (DynamicObject dbSource : dbSources) {
            // Entries are matched by primary key; the cast expects the key to be a Long.
            if (dbKeyId == (Long) dbSource.getPkValue()) {
                this.getModel().setValue(FIELD_DB_NAME, dbSource.get(FIELD_DB_NAME));
                DynamicObjectCollection dbKeys = dbSource.getDynamicObjectCollection(FIELD_DB_KEY);
                // Drops key rows whose referenced record is null, so only resolved keys are bound
                // to the field.
                dbKeys.removeIf(k -> Objects.isNull(k.get("fbasedataid")));

                this.getModel().setValue(FIELD_DB_KEY, dbKeys);
                break;
            }
        }
    }

    /**
     * 保存分库模板
     *
     * @param id
     * @throws Exception
     */
    private void saveDbTemplate(long id) throws Exception {
        String number = (String) this.getModel().getValue(FIELD_NUMBER);
        if (StringUtils.isEmpty(number)) {
            throw new Exception("请填写模板编码");
        }

        String name = (String) this.getModel().getValue(FIELD_NAME);
        if (StringUtils.isEmpty(name)) {
            throw new Exception("请填写模板名称");
        }

        DynamicObject data;
        // A new template gets an id generated from the "t_mc_dbcentertemplate" sequence; an
        // existing one is loaded for modification.
        if (id == 0L) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
            data.set("id", DB.genLongId("t_mc_dbcentertemplate"));
        } else {
            data = DbCenterTemplateService.getTemplate4Modify(id);
            if (Objects.isNull(data)) {
                throw new Exception(String.format("分库模板[%s]不存在", id));
            }
        }

        // Number uniqueness is checked only when creating; editing does not recheck it.
        if (id == 0L) {
            if (DbCenterTemplateService.exists(number)) {
                throw new Exception(String.format("模板编码[%s]已存在", number));
            }
        }

        data.set("number", number);
        data.set("name", name);
        data.set("modifytime", new Date());
        data.set("enable", "1");

        if (id == 0L) {
            data.set("createtime", new Date());
        }

        String parent = (String) this.getView().getFormShowParameter().getCustomParam("parent");
        // Example: parent "123" gives isleaf true, level 1 and parent 123; parent "0", null or
        // non-numeric gives a level-0 group with no parent set.
        boolean isLeaf = StringUtils.isNumeric(parent) && !ROOT_ID.equals(parent);

        data.set("isleaf", isLeaf);
        data.set("level", isLeaf ? 1 : 0);
        data.set("status", "C");
        if (isLeaf) {
            data.set("parent", parent);
        }

        // 事务操作
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // The audit entry for the monitored fields is captured before the save within the
                // same transaction.
                MCAduitLog.saveOp(new DynamicObject[]{data}, monitorFields);
                SaveServiceHelper.save(new DynamicObject[]{data});

                Tools.addLog("datacenter_templat_entity", "保存", String.format("保存模板[%s]成功", number));
            } catch (Exception e1) {
                // Rolls back both the audit entry and the save; the original cause is replaced by
                // a message naming the template number.
                handle.markRollback();
                throw new Exception(String.format("保存模板[%s]失败", number));
            }
        }
    }

    /**
     * 保存分库
     *
     * @param id
     * @param dbKeyId 数据库ID，新增时为0，修改时不为0
     */
    private void saveDbSource(long id, long dbKeyId) throws Exception {
        // 获取当前数据库名
        String name = (String) this.getModel().getValue(FIELD_DB_NAME);
        if (StringUtils.isEmpty(name)) {
            throw new Exception("请填写数据库名称");
        }

        // 分库字段非空判断
        Object key = this.getModel().getValue(FIELD_DB_KEY);
        // The key field holds a collection; an empty one means no split key was chosen.
        if (Objects.isNull(key) || ((DynamicObjectCollection) key).isEmpty()) {
            throw new Exception("请选择分库标识");
        }

        // 获取当前数据库模板
        DynamicObject template = this.getCurrentTemplate(id);
        // getCurrentTemplate has already shown the error notification when it returns null.
        if (template == null) {
            return;
        }

        // 获取数据库
        DynamicObject data = null;
        DynamicObjectCollection dbSources = template.getDynamicObjectCollection(MAIN_LIST);
        // For an edit, the existing entry is found by primary key; if none matches, or dbKeyId is
        // 0, a new entry row is appended below.
        if (dbKeyId > 0L) {
            for (DynamicObject dbSource : dbSources) {
                if (dbKeyId == (Long) dbSource.getPkValue()) {
                    data = dbSource;
                    break;
                }
            }
        }

        if (data == null) {
            data = dbSources.addNew();
        }

        // Entries belong to the template's entry list, so the whole template is what gets saved
        // below.
        data.set(FIELD_DB_NAME, this.getModel().getValue(FIELD_DB_NAME));
        data.set(FIELD_DB_KEY, this.getModel().getValue(FIELD_DB_KEY));

        try (TXHandle handle = TX.requiresNew()){
            try {
                // The audit entry is recorded with the ADD operation code, whether the entry is
                // new or edited.
                MCAduitLog.customOp(new DynamicObject[]{template}, false, true, null, (aduitLog) -> {
                    aduitLog.setOpname(AuditLogTypeEnum.ADD.getCode());
                    return aduitLog;
                }, monitorFields);

                SaveServiceHelper.save(new DynamicObject[]{template});
                Tools.addLog("datacenter_templat_entity", "保存", String.format("保存分库[%s]成功", name));
            } catch (Exception e1) {
                handle.markRollback();
                throw new Exception(String.format("保存分库[%s]失败", name));
            }
        }

    }

    /**
     * 获取当前数据库模板
     *
     * @param id
     * @return
     */
    private DynamicObject getCurrentTemplate(long id) {
        // Both callers treat a null result as a signal to stop.
        if (id == 0L) {
            this.getView().showErrorNotification("分库模板ID不存在");
            return null;
        }

        DynamicObject template = DbCenterTemplateService.getTemplate(id);
        if (Objects.isNull(template)) {
            this.getView().showErrorNotification(String.format("分库模板[%s]不存在", id));
            return null;
        }

        return template;
    }

    /**
     * Example: null gives 0, Integer -1 gives 4294967295 through the unsigned conversion, and any
     * other value must already be a Long.
     */
    private long getLong(Object value) {
        if (Objects.isNull(value)) {
            return 0L;
        }

        if (value instanceof Integer) {
            return Integer.toUnsignedLong((Integer) value);
        } else {
            return (Long) value;
        }
    }
}
