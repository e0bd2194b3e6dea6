/*
 * Fills the entry grid "entryentity1" of a form with the cluster's gray records from
 * GrayVersionService, one row per record. Each row shows product, group, app ids, data centers and
 * a readable state, plus fixed link texts for the upgrade and gray logs. The order is fixed: clear
 * the entries, write rows between beginInit and endInit, apply the state cell colors to the grid,
 * then refresh the grid on the form.
 */
package kd.bos.mc.upgrade.gray;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * <p>
 * description: 分页显示可灰度应用的信息
 */
public class GrayCapableView {

    /**
     * Key of the entry entity, also used to find the grid control and to refresh it.
     */
    private static final String ENTITY_GRAY_CAPABLE = "entryentity1";
    private IFormView view;
    private long envId;

    public GrayCapableView(IFormView view, long envId) {
        this.view = view;
        this.envId = envId;
    }


    /**
     * 显示灰度应用的信息
     */
    public void setGrayCapableData() {



        // With null or empty data the grid is still cleared and refreshed, so it shows no rows.
        DynamicObject[] data = GrayVersionService.loadGrayCapableData(this.envId);
        List<CellStyle> cellStyles = new  LinkedList();
        // Clearing first keeps a repeated call from adding the same records twice.
        this.getModel().deleteEntryData(ENTITY_GRAY_CAPABLE);
        this.getModel().beginInit();
        if (data != null && data.length > 0) {
            for (DynamicObject datum : data) {
                int row = this.getModel().createNewEntryRow(ENTITY_GRAY_CAPABLE);
                this.getModel().setValue("gprodname", datum.getString("prodname"), row);
                this.getModel().setValue("gprodnum", datum.getString("prodnum"), row);
                this.getModel().setValue("gdisplayname", datum.getString("displayname"), row);
                this.getModel().setValue("gappgroup", datum.getString("appgroup"), row);
                this.getModel().setValue("gupdatetime", datum.getDate("modifytime"), row);
                this.getModel().setValue("gappids", datum.getString("appids"), row);
                // The stored state text is shown translated, and the same raw value drives the
                // cell color below.
                this.getModel().setValue("gstate", displayState(datum.getString("state")), row);

                // Styles are gathered per row and handed to the grid only after all rows exist.
                cellStyles.add(genCellStyle(datum.getString("state"), row));

                this.getModel().setValue("gupdatelog", "升级日志", row);
                this.getModel().setValue("ggraylog", "灰度日志", row);
                this.getModel().setValue("gupdateid", datum.getString("updateid"), row);
                this.getModel().setValue("gdcids", datum.getString("dcids"), row);
                this.getModel().setValue("gtenantname", datum.getString("tenantnumbs"), row);
            }
        }

        this.getModel().endInit();

        EntryGrid grid = this.getView().getControl(ENTITY_GRAY_CAPABLE);
        grid.setCellStyle(cellStyles);

        this.getView().updateView(ENTITY_GRAY_CAPABLE);
    }

    /**
     * GRAYING is matched case-sensitively, the others ignoring case; TERMINATED, null or any other
     * text shows "未知状态".
     */
    private String displayState(String state) {
        String result = "未知状态";
        if (GrayAppUtils.GrayState.GRAYING.toString().equals(state)) {
            result = "灰度中";
        } else if (GrayAppUtils.GrayState.RELEASING.toString().equalsIgnoreCase(state)) {
            result = "完成灰度中";
        } else if (GrayAppUtils.GrayState.RELEASE_FAIL.toString().equalsIgnoreCase(state)) {
            result = "完成灰度失败";
        } else if (GrayAppUtils.GrayState.CANCELLING.toString().equalsIgnoreCase(state)) {
            result = "取消灰度中";
        } else if (GrayAppUtils.GrayState.CANCEL_FAIL.toString().equalsIgnoreCase(state)) {
            result = "取消灰度失败";
        }

        return result;
    }

    /**
     * Only GRAYING, RELEASING and RELEASE_FAIL get a color; other states still get a style for the
     * "gstate" cell, with no color set.
     */
    private CellStyle genCellStyle(String state, int idx) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey("gstate");
        cellStyle.setRow(idx);
        if (GrayAppUtils.GrayState.GRAYING.toString().equals(state)) {
            cellStyle.setForeColor("orange");
        } else if (GrayAppUtils.GrayState.RELEASING.toString().equalsIgnoreCase(state)) {
            cellStyle.setForeColor("black");
        } else if (GrayAppUtils.GrayState.RELEASE_FAIL.toString().equalsIgnoreCase(state)) {
            cellStyle.setForeColor("red");
        }

        return cellStyle;
    }

    private IFormView getView() {
        return view;
    }

    /**
     * The model is read from the view on each call rather than cached.
     */
    private IDataModel getModel() {
        return view.getModel();
    }
}
