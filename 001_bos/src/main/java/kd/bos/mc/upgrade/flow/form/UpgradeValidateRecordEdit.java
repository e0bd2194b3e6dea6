/*
 * Displays a saved validation record. After load it turns the total and per-row elapsed times into
 * formatted display fields and copies each row's description into the desc column. After binding
 * it colors the status field by its value. During grid binding it colors each row's state cell.
 * Clicking a row's desc link opens a modal large-text form with that row's description_tag.
 */
package kd.bos.mc.upgrade.flow.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.validate.service.ValidatorHelper;

public class UpgradeValidateRecordEdit extends AbstractBillPlugIn implements HyperLinkClickListener, EntryGridBindDataListener {

    @Override
    public void initialize() {
        super.initialize();

        // 注册事件监听
        EntryGrid entryGrid = (EntryGrid) this.getControl("validate_detail");
        // Both listeners must be registered here, or hyperLinkClick and entryGridBindData are
        // never called.
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 更新页面信息
        this.updateData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置状态字段字体颜色
        this.updateFieldStyle();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 设置单元格的字体颜色
        Object source = e.getSource();
        // Only an EntryGrid source is styled; any other source is ignored.
        if (source instanceof EntryGrid) {
            List<RowDataEntity> rows = e.getRows();
            // A null or empty row list means nothing is bound, so no styles are sent.
            if (rows == null || rows.isEmpty()) {
                return;
            }

            List<CellStyle> styles = new ArrayList<>(rows.size());
            for (RowDataEntity row : rows) {
                // The row index from the event places each style on the right row, and only the
                // "state" column gets a color.
                int index = row.getRowIndex();
                DynamicObject entryEntity = row.getDataEntity();
                String state = entryEntity.getString("state");
                CellStyle style = new CellStyle();
                style.setForeColor(ValidatorHelper.getColorByState(state));
                style.setFieldKey("state");
                style.setRow(index);
                styles.add(style);
            }
            ((EntryGrid) source).setCellStyle(styles);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        // Only the desc column opens the dialog; clicks on other link fields are ignored.
        if (StringUtils.equals(fieldName, "desc")) {
            int index = e.getRowIndex();
            this.showDesc(index);
        }
    }

    private void updateFieldStyle() {
        String status = (String) this.getModel().getValue("status");
        String color = ValidatorHelper.getColorByState(status);
        HashMap<String, Object> style = new HashMap<>(1);
        // "fc" sets the status control's font color, derived from the same state-to-color mapping
        // used for grid rows.
        style.put("fc", color);
        this.getView().updateControlMetadata("status", style);
    }

    private void updateData() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long totalTime = dataEntity.getLong("totaltime");
        // The raw totaltime is formatted into the separate total_time field; updateView is needed
        // for the change to show.
        dataEntity.set("total_time", CommonUtils.formatTime(totalTime));
        this.getView().updateView("total_time");

        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("validate_detail");
        // With no detail rows, only the total time is refreshed.
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            String desc = entryEntity.getString("description");
            // desc is the clickable column handled by hyperLinkClick; time holds the formatted
            // costtime.
            entryEntity.set("desc", desc);
            long costTime = entryEntity.getLong("costtime");
            entryEntity.set("time", CommonUtils.formatTime(costTime));
        }
        // The grid is refreshed once, after every row has been filled.
        this.getView().updateView("validate_detail");
    }

    private void showDesc(int index) {
        // The dialog text comes from description_tag of the clicked row, not from description.
        String desc = (String) this.getModel().getValue("description_tag", index);
        // A blank description opens no dialog.
        if (StringUtils.isBlank(desc)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_largertextedit");
        parameter.setCaption("详细描述");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The text goes to the mc_largertextedit form as largeTextValue, along with a lock flag
        // set to true.
        parameter.setCustomParam("largeTextValue", desc);
        parameter.setCustomParam("lock", true);
        this.getView().showForm(parameter);
    }

}
