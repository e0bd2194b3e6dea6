/*
 * Drives the form that edits the key storage scheme: which database sources and instances hold key
 * parts, and the threshold. On open, the id of the enabled scheme is passed to the form, and the
 * current scheme is loaded as its data. Instance checks in propertyChanged set a status per row,
 * and validate later rejects any row marked "0". On toolbar save, the plugin checks admin rights
 * and validates the form. It then writes the scheme and disables every other scheme in one new
 * transaction, and rolls both back on any failure.
 */
package kd.bos.mc.kms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * <h1>key 存储方案配置插件</h1>
 *
 * 【mc_kms_save】配置表单
 *
 */
public class KmsSaveConfigPlugin extends AbstractFormPlugin {
    /**
     * 单据控件 key
     */
    private static final String ENTRY_DB = "dbsources";
    private static final String FIELD_DB_SOURCE = "dbsource";
    private static final String FIELD_DB_INSTANCE = "dbinstance";
    private static final String FIELD_DB_STATUS = "dbstatus";
    private static final String BTN_NEW = "entrynew";
    private static final String BTN_DELETE = "entrydelete";
    private static final String BTN_SAVE = "bar_save";
    private static final String TOOL_BAR = "tbmain";
    /**
     * KEY_F7_ID is the model's primary key field, which save writes back after persisting.
     * KEY_DB_INSTANCE is the JSON property name for the instance inside the stored dbinfo array.
     */
    private static final String KEY_F7_ID = "id";
    private static final String KEY_DB_INSTANCE = "ins";

    /**
     * 门限设置最大值
     */
    private static final int DOOR_SIZE_MAX = 5;
    /**
     * 存储介质配置最大数量
     */
    private static final int SUB_KEY_SIZE_MAX = 10;

    private static final Logger LOG = LoggerBuilder.gotLogger(KmsDataKeySaveService.class);

    /**
     * 传递当前启用方案 id 参数，编辑当前配置方案
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // getCurrent returns 0 when no enabled scheme exists; the form then opens without a
        // primary key.
        long id = getCurrent();
        if (id == 0L) {
            return;
        }
        FormShowParameter fsp = e.getFormShowParameter();
        ((BillShowParameter)fsp).setPkId(id);
    }

    /**
     * 加载配置
     */
    @Override
    public void loadData(LoadDataEventArgs e) {
        // The loaded entity replaces the model data, so the form shows the current scheme's stored
        // fields.
        e.setDataEntity(KmsDataKeySaveService.getCurrentSaveConfig(true));
    }

    /**
     * 注册按钮点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_NEW, BTN_DELETE);
        this.addItemClickListeners(TOOL_BAR);
    }

    /**
     * 绑定值后，设置门限是否可编辑
     */
    @Override
    public void afterBindData(EventObject e) {
        // The threshold stays editable only while it is 0; once a scheme has a value, validate
        // also refuses any change to it.
        Integer door = (Integer) this.getModel().getValue("door");
        this.getView().setEnable(door == 0, "door");
        // 更新完数据后，手动将changed flag 重置
        this.getModel().setDataChanged(false);
    }

    /**
     * 判断数据源是否存在该数据库实例，另存更新标识
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        if (!FIELD_DB_SOURCE.equals(field) && !FIELD_DB_INSTANCE.equals(field)) {
            // 只针对修改数据源、数据库实例名校验
            return;
        }
        // Source and instance are read without a row index. Only the first change's row index is
        // used when the status is written back.
        DynamicObject source = (DynamicObject) this.getModel().getValue(FIELD_DB_SOURCE);
        if (Objects.isNull(source)) {
            return;
        }
        Long dbId = (Long) source.getPkValue();
        DynamicObject conn = DbConnectionService.getDbConnection(dbId);
        if (Objects.isNull(conn)) {
            return;
        }
        // The check runs against the selected source's own connection. It returns early, leaving
        // the status untouched, if the source, its connection or the instance is missing.
        SqlHelper sqlHelper = new SqlHelper(conn);
        String instance = (String) this.getModel().getValue(FIELD_DB_INSTANCE);
        if (StringUtils.isEmpty(instance)) {
            return;
        }
        boolean exists = sqlHelper.dbExists(instance);
        ChangeData data = e.getChangeSet()[0];
        // 更新实例连接状态
        this.getModel().setValue(FIELD_DB_STATUS, exists? "1": "0", data.getRowIndex());
    }

    /**
     * 存储介质增删
     */
    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        // 获取当前选中的标签页
        Tab tab = this.getControl("tabap");
        // The entry key is the active tab key with "tab" removed; for example, a tab keyed
        // "tabdbsources" maps to the "dbsources" entry.
        String active = tab.getCurrentTab();
        String entry = active.replace("tab", StringUtils.getEmpty());
        if (BTN_NEW.equals(key)) {
            // 新增数据
            int subKeySize = this.getSubKeySize();
            if (subKeySize >= SUB_KEY_SIZE_MAX) {
                this.getView().showTipNotification(String.format("存储介质可配置数已达到最大(%s)，请检查", SUB_KEY_SIZE_MAX));
                return;
            }
            this.getModel().createNewEntryRow(entry);
        } else if (BTN_DELETE.equals(key)) {
            // 删除数据
            EntryGrid grid = this.getControl(entry);
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请先选择数据");
                return;
            }
            int subKeySize = this.getSubKeySize();
            // Deletion is refused while one row or fewer exists. A multi-row selection can still
            // remove every row, because only the current count is checked.
            if (subKeySize <= 1) {
                this.getView().showTipNotification("需要保留至少一条存储介质配置，请检查");
                return;
            }
            this.getModel().deleteEntryRows(entry, selectRows);
        }
    }

    /**
     * 保存当前数据，并更新数据库存储方案状态
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BTN_SAVE.equals(key)) {
            return;
        }
        // Both the admin check and validation run before the transaction opens. Their failures
        // only show a notification and write nothing.
        if (!UserUtils.isAdmin()) {
            this.getView().showErrorNotification("仅管理员拥有【数据密钥存储方案】配置权限");
            return;
        }
        try {
            this.validate();
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        // TX.requiresNew starts its own transaction, so the scheme save and the bulk disable below
        // commit or roll back together.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                this.save();
                Long id = (Long)this.getModel().getValue(KEY_F7_ID);
                // 更新存储方案状态
                DB.execute(DBRoute.basedata
                    , "UPDATE T_MC_KMS_SAVE SET FENABLE = ? WHERE FID <> ?"
                    , new Object[]{Boolean.FALSE, id});
                this.getModel().setDataChanged(false);
                String msg = "存储方案保存成功";
                this.getView().showSuccessNotification("存储方案保存成功");
                Tools.addLog("mc_kms_save", "存储方案编辑", msg);
            } catch (Exception e) {
                // markRollback undoes both the saved scheme and the disable update. The failure is
                // still logged and shown to the user.
                tx.markRollback();
                LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                String msg = String.format("存储方案保存失败：%s", e.getMessage());
                Tools.addLog("mc_kms_save", "存储方案编辑", msg);
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * 验证
     *
     * 1 已有启用方案时，门限值不可修改
     * 2 门限值须在[1, 5]之间，且不可大于存储介质数量
     */
    private void validate() throws Exception {
        Integer door = (Integer) this.getModel().getValue("door");
        DynamicObject current = KmsDataKeySaveService.getCurrentSaveConfig(false);
        // Compared against the stored scheme fetched without the flag used in loadData. A changed
        // threshold is reset to the stored value before the error is thrown, so the form shows the
        // original.
        if (Objects.nonNull(current) && (door != current.getInt("door"))) {
            // 门限值不可修改，若有修改，请重置为原值
            this.getModel().setValue("door", current.get("door"));
            throw new Exception("门限值不可修改，已重置为原设定值");
        }
        // Checks run in order: immutability, range [1, 5], row count at most 10, then threshold
        // not above row count. For example, a threshold of 3 with 2 valid rows fails with range
        // [1, 2].
        if (door <= 0 || door > DOOR_SIZE_MAX) {
            throw new Exception(String.format("门限值可填范围[1, %s]，请检查", DOOR_SIZE_MAX));
        }
        // 门限值不可大于存储介质数量
        int subKeySize = getValidSubKeySize();
        if (subKeySize > SUB_KEY_SIZE_MAX) {
            throw new Exception(String.format("存储介质可设置范围[1, %s]，请确认", SUB_KEY_SIZE_MAX));
        }
        if (door > subKeySize) {
            throw new Exception("门限值不可大于存储介质数量。" +
                                    String.format("当前门限值可填范围[%s, %s]", 1, subKeySize));
        }
    }

    /**
     * 保存数据库存储方案配置信息，若相同信息则更新其他字段信息
     */
    private void save() {
        // Sources and instances are serialized in row order, so the same rows in another order
        // give different info and a different number.
        String info = this.getDbInfo();
        Integer door = (Integer) this.getModel().getValue("door");
        String currentNumber = generateNumber(info, door);
        // Reuses an existing scheme with the same number, updating it in place. Only a new scheme
        // gets a createtime, while the creator is overwritten on every save.
        DynamicObject sc = KmsDataKeySaveService.getSaveConfig(currentNumber);
        if (Objects.isNull(sc)) {
            sc = BusinessDataServiceHelper.newDynamicObject("mc_kms_save");
            sc.set("createtime", System.currentTimeMillis());
        }

        sc.set("number", currentNumber);
        sc.set("creator", RequestContext.get().getUserId());
        sc.set("enable", "1");
        sc.set("door", door);
        sc.set("dbinfo", info);

        SaveServiceHelper.save(new DynamicObject[]{sc});
        // The persisted primary key goes back into the model; itemClick reads it to exclude this
        // scheme from the disable update.
        this.getModel().setValue(KEY_F7_ID, sc.getPkValue());
    }

    /**
     * 获取子密钥数量，包含失效的数据范围
     *
     * @return /
     */
    private int getSubKeySize() {
        return this.getModel().getEntryRowCount(ENTRY_DB);
    }

    /**
     * 获取子密钥有效数量
     *
     * @return /
     */
    private int getValidSubKeySize() throws Exception {
        return this.getValidSubKeySize4DB();
    }

    /**
     * 获取子密钥有效数量
     *
     * @return /
     */
    private int getValidSubKeySize4DB() throws Exception {
        int count = this.getModel().getEntryRowCount(ENTRY_DB);
        // 要求存储介质不可出现重复的实例名
        Set<String> instances = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            // The first failing row stops the scan. Row numbers in messages are 1-based (index 0
            // reports row 1).
            if (Objects.isNull(this.getModel().getValue(FIELD_DB_SOURCE, i))) {
                throw new Exception(String.format("数据库第[%s]行，请选择数据源", i + 1));
            }
            String ins = (String) this.getModel().getValue(FIELD_DB_INSTANCE, i);
            if (StringUtils.isEmpty(ins)) {
                throw new Exception(String.format("数据库第[%s]行，请填写实例", i + 1));
            }
            // Instances are trimmed before the duplicate check, so " db1" and "db1" count as the
            // same instance. getDbInfo still stores the value as entered.
            ins = ins.trim();
            if (instances.contains(ins)) {
                throw new Exception(String.format("数据库第[%s]行，存在重复配置的实例名", i + 1));
            }
            instances.add(ins);
            String status = (String) this.getModel().getValue(FIELD_DB_STATUS, i);
            if ("0".equals(status)) {
                throw new Exception(String.format("数据库第[%s]行，实例连接异常", i + 1));
            }
        }

        // Returns the full row count, since any invalid row has already thrown.
        return count;
    }

    /**
     * 获取设置的数据库信息
     *
     * @return /
     */
    private String getDbInfo() {
        JSONArray dbInfoList = new JSONArray();
        DynamicObjectCollection dbs = this.getModel().getEntryEntity(ENTRY_DB);
        for (DynamicObject db : dbs) {
            JSONObject info = new JSONObject();
            // Each element is {"id": source primary key, "ins": instance}. This assumes every row
            // has a source, which validation guarantees before save.
            info.put("id", db.getDynamicObject(FIELD_DB_SOURCE).getPkValue());
            info.put(KEY_DB_INSTANCE, db.get(FIELD_DB_INSTANCE));
            dbInfoList.add(info);
        }

        return dbInfoList.toJSONString();
    }

    /**
     * 获取当前启用的存储方案 id
     *
     * @return 未找到时返回 0
     */
    private static long getCurrent() {
        // Looks for any scheme with enable true; itemClick's update leaves at most one after a
        // successful save.
        DynamicObject current = QueryServiceHelper.queryOne("mc_kms_save"
            , KEY_F7_ID
            , new QFilter[]{
                new QFilter("enable", "=", true)
            });

        if (Objects.isNull(current)) {
            return 0L;
        }

        return current.getLong(KEY_F7_ID);
    }

    /**
     * 生成编码
     *
     * @param info 数据库信息
     * @param door 门限值
     * @return 方案编码
     */
    private static String generateNumber(String info, int door) {
        // The number joins the info string's hashCode and the threshold, so identical database
        // lists with the same threshold map to the same scheme.
        return String.format("config_%s_%s", info.hashCode(), door);
    }
}
