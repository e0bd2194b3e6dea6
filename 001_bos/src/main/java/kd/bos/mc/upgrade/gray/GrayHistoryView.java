/*
 * Fills the entry grid "entryentity2" of a form with the cluster's gray history, loaded newest
 * first through GrayHistoryService. Each row shows product, group, app ids, dates, operator, data
 * centers, a readable final state and a fixed gray log link text. The final state cell is colored
 * green for success and red for termination. The order is fixed: clear old rows, write rows
 * between beginInit and endInit, give the grid its cell styles, then refresh it.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * <p>
 * description: 分页显示灰度历史记录的信息
 */
public class GrayHistoryView {

    /**
     * Form whose model receives the rows.
     */
    private IFormView view;
    private long envId;

    /**
     * Key of the history entry entity and of its grid control.
     */
    public static final String ENTITY_GRAY_HISTORY = "entryentity2";

    public GrayHistoryView(IFormView view, long envId) {
        this.view = view;
        this.envId = envId;
    }


    public void setHistoryData() {
        GrayHistoryService grayHistoryService = new GrayHistoryService();
        DynamicObject[] objects = grayHistoryService.loadHistoryData(envId);
        // Sized to the number of loaded records, one style per row.
        List<CellStyle> cellStyles = new ArrayList<>(objects.length);
        // Clearing first keeps repeated calls from stacking old rows.
        this.getModel().deleteEntryData(ENTITY_GRAY_HISTORY);
        this.getModel().beginInit();
        for (DynamicObject object : objects) {
            int row = this.getModel().createNewEntryRow(ENTITY_GRAY_HISTORY);
            this.getModel().setValue("hprodname", object.getString("prodname"), row);
            this.getModel().setValue("hprodnum", object.getString("prodnum"), row);
            this.getModel().setValue("hdisplayname", object.getString("displayname"), row);
            this.getModel().setValue("happgroup", object.getString("appgroup"), row);
            this.getModel().setValue("happids", object.getString("appids"), row);
            this.getModel().setValue("hbegindate", object.getDate("begindate"), row);
            this.getModel().setValue("henddate", object.getDate("enddate"), row);
            // The operator is a referenced user record; when none is set the text "接口调用" is shown
            // instead of a name.
            this.getModel().setValue("hoperator", formatFieldOperator(object.getDynamicObject("operator")) , row);

            // The raw final state drives both the cell color and the translated text.
            cellStyles.add(genCellStyle(object.getString("finalstate"), row));
            this.getModel().setValue("hfinalstate", mapFinalState(object.getString("finalstate")), row);

            this.getModel().setValue("hupdateid", object.getString("updateid"), row);
            this.getModel().setValue("htenantname", object.getString("tenantnumbs"), row);
            this.getModel().setValue("hgraylog", "灰度日志", row);
        }

        this.getModel().endInit();

        EntryGrid grid = this.getView().getControl(ENTITY_GRAY_HISTORY);
        // Styles are applied only after endInit, once every row index exists.
        grid.setCellStyle(cellStyles);
        this.getView().updateView(ENTITY_GRAY_HISTORY);

    }



    /**
     * Returns the user's "name" field, or a fixed label when the record has no operator.
     */
    private String formatFieldOperator(DynamicObject object) {
        if (object == null) {
            return "接口调用";
        }
        return object.getString("name");
    }

    /**
     * Matching ignores case; an unknown or null state shows an empty cell.
     */
    private String mapFinalState(String state) {
        if (GrayAppUtils.FinalState.SUCCESS.toString().equalsIgnoreCase(state)) {
            return "结束成功";
        } else if (GrayAppUtils.FinalState.TERMINATION.toString().equalsIgnoreCase(state)) {
            return "终止灰度";
        }

        return "";
    }

    /**
     * A state that is neither SUCCESS nor TERMINATION gets a style for "hfinalstate" with no color
     * set.
     */
    private CellStyle genCellStyle(String state, int idx) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey("hfinalstate");
        cellStyle.setRow(idx);
        if (GrayAppUtils.FinalState.SUCCESS.toString().equalsIgnoreCase(state)) {
            cellStyle.setForeColor("green");
        } else if (GrayAppUtils.FinalState.TERMINATION.toString().equalsIgnoreCase(state)) {
            cellStyle.setForeColor("red");
        }

        return cellStyle;
    }

    private IFormView getView() {
        return view;
    }

    /**
     * The model is read from the view on each call rather than held in a field.
     */
    private IDataModel getModel() {
        return view.getModel();
    }
}
