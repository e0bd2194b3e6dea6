/*
 * Runs a four-step patch upgrade wizard in a tab control: patch selection, options, validation and
 * execution. Each step shows a child form in its own panel and records that child's page id in the
 * page cache under the tab key. Selecting a tab shows the step's form and sets which bottom
 * buttons are visible. The previous, next, validate and export operations go to the IUpgradeFlow
 * service for the current tab, which is given the view and the cached page id. Opening the upgrade
 * tab builds an UpgradeParam from values in the page cache, starts the upgrade through FlowControl
 * and shows the detail form. On failure it instead returns an error map to the parent and closes.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.constant.UpgradeFlowConst;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.flow.service.IUpgradeFlow;
import kd.bos.mc.upgrade.flow.service.ServiceFactory;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

/**
 * 补丁升级
 *
 */
public class UpgradeFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tab");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tab tab = this.getControl("tab");
        // The wizard always opens on the patch step.
        tab.selectTab("step_patch");
        tab.activeTab("step_patch");
        // Sets the buttons for whichever tab is current after the selection.
        this.updateView(tab.getCurrentTab());

    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        switch (tabKey) {
            case "step_patch":
                this.stepPatch();
                break;
            case "step_option":
                this.stepOption();
                break;
            case "step_validate":
                this.stepValidate();
                break;
            case "step_upgrade":
                this.stepUpgrade();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        Tab tab = this.getControl("tab");
        String currentTab = tab.getCurrentTab();
        // The service is chosen by the current tab key and bound to that tab's child page id, so
        // each step works on its own embedded form.
        IUpgradeFlow service = ServiceFactory.getService(currentTab);
        service.initialize(this.getView(), this.getPageCache().get(currentTab));
        // Other operation keys still create and initialize the service but call nothing on it.
        switch (operateKey) {
            case "previous":
                service.previous();
                break;
            case "next":
                service.next();
                break;
            case "validate":
            case "export":
                service.customOp(operateKey);
                break;
            default:
                break;
        }
    }

    private void stepPatch() {
        this.updateView("step_patch");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_patch");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_patch");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The patch form receives the wizard's own custom params as they stand.
        parameter.setCustomParams(showParameter.getCustomParams());
        // The page id is stored under the tab key so afterDoOperation can find this child page.
        this.getPageCache().put("step_patch", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    private void stepOption() {
        this.updateView("step_option");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // envId must be present as a long, because the cast unboxes it.
        long envId = (long) showParameter.getCustomParam("envId");
        QFilter filter = new QFilter("envid", "=", envId);
        DynamicObject upgradeOption = BusinessDataServiceHelper.loadSingleFromCache("mc_upgrade_option", "id", filter.toArray());
        // The default option id is used when the environment has no saved option record.
        long optionId = UpgradeFlowConst.DEF_OPTION_ID;
        if (upgradeOption != null) {
            optionId = upgradeOption.getLong("id");
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_upgrade_option");
        parameter.setPkId(optionId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        // Each visit gets a new random page id, so the option form opens fresh rather than reusing
        // the earlier page.
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_option");
        parameter.setCustomParam("envId", envId);
        String allDcIds = (String) showParameter.getCustomParam("allDcIds");
        parameter.setCustomParam("allDcIds", allDcIds);
        String optionPageId = this.getPageCache().get("step_option");
        // Carries the data centers chosen on the previous option page into the new one: rows with
        // ids 101 and 102 become customDcIds "101,102". The old page id must be read here, before
        // it is overwritten below.
        if (StringUtils.isNotBlank(optionPageId) && this.getView().getView(optionPageId) != null) {
            DynamicObject option = this.getView().getView(optionPageId).getModel().getDataEntity(true);
            DynamicObjectCollection datacenters = option.getDynamicObjectCollection("datacenters");
            if (datacenters != null && !datacenters.isEmpty()) {
                String customDcIds = datacenters.stream().map(x -> x.getString("fbasedataid_id"))
                    .collect(Collectors.joining(","));
                parameter.setCustomParam("customDcIds", customDcIds);
            }
        }
        this.getPageCache().put("step_option", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    private void stepValidate() {
        this.updateView("step_validate");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_validate_task");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_validate");
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        parameter.setCustomParam("envId", envId);
        this.getPageCache().put("step_validate", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    private void stepUpgrade() {
        this.updateView("step_upgrade");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_detail");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_upgrade");
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        try {
            // A null status log fails requireNonNull and goes to the general handler, which shows
            // the generic message.
            JSONObject statusLog = this.update(envId);
            long updateId = Objects.requireNonNull(statusLog).getLong("updateId");
            //校验任务记录升级ID
            String taskId = this.getPageCache().get("taskId");
            if (StringUtils.isNotBlank(taskId)) {
                ValidateDispatcher.updateUpdateId(Long.parseLong(taskId), updateId);
            }
            parameter.setCustomParam("envId", envId);
            parameter.setCustomParam("updateId", updateId);
            parameter.setCustomParam("updateLog", statusLog);
            this.getPageCache().put("step_patch", parameter.getPageId());
            this.getView().showForm(parameter);
        } catch (KDException ex) {
            LOG.error("升级异常", ex);
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("success", false);
            returnData.put("msg", ex.getMessage());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } catch (Exception ex) {
            LOG.error("升级异常", ex);
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("success", false);
            returnData.put("msg", "升级异常，详情请查看日志。");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    private void updateView(String tabKey) {
        // The patch step hides "previous" because it is the first step. The validation step swaps
        // "next" for "validate". The upgrade step hides the whole button panel, so there is no
        // navigation once the upgrade starts.
        switch (tabKey) {
            case "step_patch":
                this.getView().setVisible(Boolean.FALSE, "btn_export", "btn_previous", "btn_validate");
                this.getView().setVisible(Boolean.TRUE, "pnl_op", "btn_exit", "btn_next");
                break;
            case "step_option":
                this.getView().setVisible(Boolean.FALSE, "btn_export", "btn_validate");
                this.getView().setVisible(Boolean.TRUE, "pnl_op", "btn_exit", "btn_previous", "btn_next");
                break;
            case "step_validate":
                this.getView().setVisible(Boolean.FALSE, "btn_export", "btn_next");
                this.getView().setVisible(Boolean.TRUE, "pnl_op", "btn_exit", "btn_previous", "btn_validate");
                this.setBtnCaption();
                break;
            case "step_upgrade":
                this.getView().setVisible(Boolean.FALSE, "pnl_op");
                break;
            default:
                break;
        }
    }

    private void setBtnCaption() {
        // The caption is set only for the zh_CN locale.
        String label = "开始校验";
        Map<String, Object> caption = new HashMap<>(1);
        caption.put("zh_CN", label);
        Map<String, Object> style = new HashMap<>(1);
        style.put("text", caption);
        this.getView().updateControlMetadata("btn_validate", style);
    }

    private JSONObject update(long envId) {
        IPageCache cache = this.getPageCache();
        // These cache entries are JSON strings, parsed back into lists, a map and a PatchType.
        List<String> paths = JSON.parseArray(cache.get("path"), String.class);
        List<String> products = JSON.parseArray(cache.get("product"), String.class);
        String strDcId = cache.get("dcIds");
        String upgradeType = cache.get("upgradeType");
        Map<String, Object> executeSteps = JSON.parseObject(cache.get("upgradeOption"), Map.class);
        PatchType patchType = JSON.parseObject(cache.get("patchType"), PatchType.class);
        // The cluster-restart flag defaults to false when the options lack it, and a present value
        // must be a Boolean.
        boolean isRestartEnv = (boolean) executeSteps.getOrDefault("mc.upgrade.clusterrestart", false);
        String upgradeModelName = cache.get("upgradeMode");
        // An empty mode means ALL. Any other text must match an UpgradeModel constant, or valueOf
        // throws and stepUpgrade reports the generic error.
        UpgradeModel upgradeModel = StringUtils.isEmpty(upgradeModelName) ? UpgradeModel.ALL : UpgradeModel.valueOf(upgradeModelName);
        // 升级参数
        UpgradeParam upgradeParam = new UpgradeParam(envId, strDcId, executeSteps);
        // Non-whole patch types build a PatchInfo from the selected patches, the environment and
        // its data centers. A whole-package upgrade instead uses only the first path and the first
        // product.
        if (patchType.getCode() != PatchType.WHOLE.getCode()) {
            Environment environment = EnvironmentService.getEnvironment(envId);
            List<DataCenter> dataCenters = DataCenterService.getDataCenters(envId, strDcId, true);
            List<String> selectedPatches = patchType.getSelectPatches();
            String rootSign = patchType.getRootSign();
            PatchInfo patchInfo = UpgradeUtil.createSepPatchInfo(selectedPatches, environment,
                    dataCenters, rootSign, true);
            upgradeParam.setPatchInfo(patchInfo);
        } else {
            upgradeParam.setPath(paths.get(0));
            upgradeParam.setProductNumber(products.get(0));
        }
        upgradeParam.setRestartEnv(isRestartEnv);
        upgradeParam.setUpgradeModel(upgradeModel);
        upgradeParam.setUpgradeType(upgradeType);
        // The returned status log carries the updateId that stepUpgrade passes to the detail form.
        return FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
    }
}
