/*
 * Lets the user choose upgrade options for the environment given by the envId custom parameter. On
 * new data it sets the restart radio to option 2, disables it and greys a label when the cluster's
 * upgrade configuration sets mc.upgrade.clusterrestart to false. The datacenters picker is limited
 * to the environment's data centers. The doupdate toolbar item requires at least one data center,
 * then opens mc_update_choice modally with the env id, versions, restart choice, joined
 * data-center ids and existsSepPatch flag.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.form.ColorUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class UpgradeOptionalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeOptionalPlugin.class);

    private static final String RADIO_IS_RESTART = "radiogroupfield";

    @Override
    public void afterCreateNewData(EventObject e) {
        // envId must be passed in as a Long custom parameter; beforeF7Select and itemClick read
        // the same value.
        Long envId = (Long) this.getView().getFormShowParameter().getCustomParam("envId");
        Map<String, String> clusterUpgradeConf = UpgradeUtil.getClusterUpgradeConf(envId);
        String clusterRestart = clusterUpgradeConf.get("mc.upgrade.clusterrestart");
        // The comparison ignores case, so "FALSE" also locks the choice. A missing key leaves the
        // radio editable.
        if (clusterRestart != null && clusterRestart.equalsIgnoreCase("false")) {
            this.getModel().setValue(RADIO_IS_RESTART, 2);
            this.getView().setEnable(false, RADIO_IS_RESTART);
            Map<String, Object> prop = new HashMap<>();
            prop.put("fc", new ColorUtils().getColorNameFromRgb(187, 187, 187));
            this.getView().updateControlMetadata("labelap", prop);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "toolbarap" });
        // Registering here makes beforeF7Select run each time the datacenters picker opens.
        BasedataEdit userEdit = (BasedataEdit) this.getControl("datacenters");
        userEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long envId = (Long) this.getView().getFormShowParameter().getCustomParam("envId");
        List<DataCenter> dataCenterList;
        try {
            dataCenterList = UpgradeUtil.getDataCenters(envId);
        } catch (KDException e) {
            // If the data centers cannot be fetched, the picker is cancelled and the error code's
            // message is shown.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            beforeF7SelectEvent.setCancel(true);
            getView().showErrorNotification(e.getErrorCode().getMessage());
            return;
        }
        Set<Long> lists = new HashSet<>(dataCenterList.size());
        for (DataCenter d : dataCenterList) {
            lists.add(d.getCenterId());
        }
        FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
        // The id filter and caption are applied only when the picker is a list view.
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lists));
            listShowParameter.setCaption("选择数据中心");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("doupdate")) {
            Long envId = (Long) this.getView().getFormShowParameter().getCustomParam("envId");
            List<JSONObject> allVersion = (List<JSONObject>) this.getView().getFormShowParameter().getCustomParam("versions");
            // The value is unboxed to boolean, so the caller must pass existsSepPatch; a missing
            // value throws NullPointerException.
            boolean existsSepPatch = (boolean) this.getView().getFormShowParameter().getCustomParam("existsSepPatch");
            // The restart flag is true only when the radio value equals the string "1".
            Boolean isRestartEnv = this.getModel().getValue(RADIO_IS_RESTART).equals("1");
            DynamicObjectCollection doc = (DynamicObjectCollection) this.getModel().getValue("datacenters");
            // Stops before opening the next form when no data center is selected, whether the
            // value is null or an empty collection.
            if (doc == null || doc.size() == 0) {
                this.getView().showErrorNotification("请选择数据中心");
                return;
            }

            // Joins the id of each selected row with commas, so ids 101 and 102 become "101,102".
            String datacenters = doc.stream().map(d -> d.getString("fbasedataid_Id")).collect(Collectors.joining(","));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("mc_update_choice");
            showParameter.setCustomParam("envId", envId);
            showParameter.setCustomParam("versions", allVersion);
            showParameter.setCustomParam("isRestartEnv", isRestartEnv);
            showParameter.setCustomParam("datacenters", datacenters);
            showParameter.setCustomParam("existsSepPatch", existsSepPatch);
            this.getView().showForm(showParameter);
        }
    }
}
