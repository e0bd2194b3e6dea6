/*
 * Edits a data centre's business ES settings in a form. Its entry rows are loaded from the stored
 * records of the data centre whose id arrives as the "dc" custom parameter. On the OK button, the
 * rows are validated and copied into new records. The save then deletes all existing records of
 * that data centre and inserts the new ones in one new transaction. After a successful save, the
 * plugin logs the action, passes the rows back to the parent view and closes.
 */
package kd.bos.mc.resource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 【mc_es_biz】数据中心业务ES配置插件，配置保存在 mc_esbiz_entity
 */
public class ESBusinessPlugin extends AbstractFormPlugin {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ESBusinessPlugin.class);

    private static final String ENTITY = "mc_esbiz_entity";
    private static final String ENTRY = "entryentity";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_ES = "es";
    private static final String FIELD_PARAMS = "params";
    private static final String BUTTON_OK = "btnok";

    /**
     * 获取数据中心的业务ES配置
     *
     * @return 业务ES编码(number)、ES服务(es)、参数(params, JSON数组)
     */
    public static DynamicObject[] get(long dcId) {
        // Loads only the number, es and params fields of records whose dcid equals the given id.
        return BusinessDataServiceHelper.load(ENTITY, "number,es,params",
                new QFilter[]{new QFilter("dcid", "=", dcId)});
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BUTTON_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (DynamicObject esBiz : get(getDcId())) {
            // Adds one entry row per stored record, in load order, so the form opens showing the
            // current settings.
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue(FIELD_NUMBER, esBiz.get(FIELD_NUMBER), row);
            this.getModel().setValue(FIELD_ES, esBiz.getDynamicObject(FIELD_ES), row);
            this.getModel().setValue(FIELD_PARAMS, esBiz.get(FIELD_PARAMS), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Clicks from any other control return at once.
        if (!BUTTON_OK.equals(source.getKey())) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY);
        try {
            validate(rows);
        } catch (Exception e) {
            // Validation stops at the first bad row and shows its message; nothing is saved.
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        long dcId = getDcId();
        List<DynamicObject> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject esBiz = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            esBiz.set("dcid", dcId);
            // The number is trimmed on save, so " es1 " is stored as "es1".
            esBiz.set(FIELD_NUMBER, row.getString(FIELD_NUMBER).trim());
            esBiz.set(FIELD_ES, row.getDynamicObject(FIELD_ES));
            esBiz.set(FIELD_PARAMS, row.getString(FIELD_PARAMS));
            list.add(esBiz);
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Delete-then-insert replaces the whole set, so rows removed in the form also
                // disappear from storage; with zero rows, the data centre is left with no records.
                DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("dcid", "=", dcId)});
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Marking rollback also undoes the delete, so a failed save leaves the previous
                // records in place.
                tx.markRollback();
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                this.getView().showErrorNotification("保存业务ES配置失败：" + e.getMessage());
                return;
            }
        }
        Tools.addLog("mc_datacenter_entity", "业务ES配置", String.format("数据中心[%s]保存业务ES配置成功", dcId));
        this.getView().returnDataToParent(rows);
        this.getView().close();
    }

    /**
     * 编码、ES服务必填
     */
    private static void validate(DynamicObjectCollection rows) throws Exception {
        // Row numbers in messages are 1-based, so the first row reports as row 1.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (StringUtils.isEmpty(row.getString(FIELD_NUMBER))) {
                throw new Exception(String.format("第%s行，编码不能为空", i + 1));
            }
            if (Objects.isNull(row.getDynamicObject(FIELD_ES))) {
                throw new Exception(String.format("第%s行，请选择ES服务", i + 1));
            }
        }
    }

    private long getDcId() {
        // A missing dc parameter becomes the string "null" and fails to parse with
        // NumberFormatException.
        return Long.parseLong(String.valueOf(this.getView().getFormShowParameter().getCustomParam("dc")));
    }
}
