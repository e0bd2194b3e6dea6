/*
 * Drives the upgrade pre-check page: when the form is created it builds one row per applicable
 * validation item, saves a matching validation task, dispatches it and opens a modal progress form
 * that runs the checks. When that progress form closes, the results are read back from the
 * validation tables by task id and written onto the rows, and the grid colours each row's state.
 * The model field "taskid" is the shared link between building, running, reading results and the
 * later upgrade. The "next" button starts the real upgrade and reports "0" or "1" to the parent.
 * The "retry" button rebuilds the task and runs the checks again.
 */
package kd.bos.mc.upgrade.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.entity.validate.ValidateCategory;
import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.common.entity.validate.Validator;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.validate.service.ValidatorHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * Registered on the "detail" grid for hyperlink clicks and row binding, and on the "next" and
 * "retry" buttons for clicks.
 */
public class UpgradeValidateFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener{

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateFormPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are attached here in initialize so they are in place before the grid binds
        // rows or the user clicks a link.
        EntryGrid entryGrid = this.getControl("detail");
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("next", "retry");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: fillData stores the new task id in "taskid", and validate reads that
        // field to pass it to the progress form.
        fillData();
        validate();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Button visibility depends on the "status" field, so it is set after binding, when that
        // field holds its bound value.
        setVisible();
        this.getView().setVisible(Boolean.FALSE, "solution");
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            List<RowDataEntity> rows = e.getRows();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // Builds one style per bound row that colours only the "state" cell, using the colour
            // ValidatorHelper maps to the row's state code.
            List<CellStyle> styles = new ArrayList<>(rows.size());
            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                DynamicObject entryEntity = (DynamicObject)row.getDataEntity();
                String state = entryEntity.getString("state");
                CellStyle style = new CellStyle();
                style.setForeColor(ValidatorHelper.getColorByState(state));
                style.setFieldKey("state");
                style.setRow(index);
                styles.add(style);
            }
            ((EntryGrid)source).setCellStyle(styles);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control)e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "next":
                try {
                    // On success the parent gets "0"; any exception from building or starting the
                    // upgrade is logged and the parent gets "1". The view is not closed here.
                    upgrade();
                    this.getView().returnDataToParent("0");
                } catch (Exception ex) {
                    LOG.error("升级失败，原因：{}", ExceptionUtils.getExceptionStackTraceMessage(ex));
                    this.getView().returnDataToParent("1");
                }
                break;
            case "retry":
                // Retry builds a new task with a fresh bill number and id, overwriting "taskid",
                // then opens the progress form for that new task.
                reset();
                validate();
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int index = e.getRowIndex();
        switch (fieldName) {
            case "solution":
                // The URL comes from the clicked row's "solution" value. That column is hidden
                // after binding.
                String url = (String)this.getModel().getValue("solution", index);
                this.getView().openUrl(url);
                break;
            case "desc":
                showDesc(index);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "UpgradeValidate":
                Object returnData = e.getReturnData();
                // The progress form returns "validate error" when it could not load or start the
                // jobs. This page then passes "2" to its own parent and closes without reading
                // results.
                if ("validate error".equals(returnData)) {
                    this.getView().returnDataToParent("2");
                    this.getView().close();
                    return;
                }
                // Otherwise the checks have finished or stopped, so the stored results are loaded
                // into the rows.
                updateResult();
                break;
            case "upgradeCloseCallback":
                this.getView().returnDataToParent("0");
                this.getView().close();
                break;
        }
    }


    /**
     * Builds two parallel copies of the item list: the form's "detail" rows and the
     * "validate_detail" entries of a new mc_validate_task. Both copies share a bill number,
     * environment id and NOT_RUN status. If no validators are registered, the method returns
     * before any task is dispatched, so "taskid" keeps its earlier value.
     */
    private void fillData() {
        List<Validator> validators = ValidatorHelper.getValidators();
        if (validators.isEmpty()) {
            return;
        }
        long clusterId = (long)this.getView().getFormShowParameter().getCustomParam("clusterId");
        DynamicObject project = this.getModel().getDataEntity(true);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("mc_validate_task");
        // A UUID string is 36 characters with hyphens; the first 30 characters are kept as the
        // bill number, shared by the form and the task.
        String billNo = new StringBuilder(UUID.randomUUID().toString()).substring(0, 30);
        project.set("billno", billNo);
        task.set("billno", billNo);
        project.set("status", ValidateStatus.NOT_RUN.getCode());
        task.set("status", ValidateStatus.NOT_RUN.getCode());
        project.set("envid", clusterId);
        task.set("envid", clusterId);
        DynamicObjectCollection detail = project.getDynamicObjectCollection("detail");
        DynamicObjectCollection entities = task.getDynamicObjectCollection("validate_detail");
        // Both collections are cleared so that a retry replaces the earlier rows instead of
        // appending to them.
        detail.clear();
        entities.clear();
        // Computed once for the whole list, because it queries deploy settings and configuration
        // that are the same for every item.
        boolean isNotLightWeightLinux = isNotLightWeightLinux(clusterId);
        int seq = 1;
        for (Validator validator : validators) {
            // seq runs across all validators. For example, if the first validator has three types
            // and one is ignored, its rows get 1 and 2, and the next validator starts at 3.
            seq = fillData(detail, entities, validator, isNotLightWeightLinux, seq);
        }
        // The dispatched task's id is what the progress form and queryTask use to find this run.
        long taskId = ValidateDispatcher.dispatchTask(task);
        this.getModel().setValue("taskid", taskId);
    }

    /**
     * Returns the next unused sequence number. Ignored types do not use up a number, so row
     * numbers stay contiguous.
     */
    private int fillData(DynamicObjectCollection detail, DynamicObjectCollection entities, Validator validator, boolean isNotLightWeightLinux, int seq) {
        List<ValidateType> validateTypes = validator.getValidateTypes();
        if (validateTypes == null || validateTypes.isEmpty()) {
            return seq;
        }
        ValidateCategory category = validator.getCategory();
        String categoryNumber = category.getNumber();
        String categoryName = category.getName();
        for (ValidateType validateType : validateTypes) {
            String typeNumber = validateType.getNumber();
            //过滤 不需要执行的校验项
            if (isIgnoreValidate(isNotLightWeightLinux, typeNumber)) {
                continue;
            }
            // The same seq and values go into both collections, so each form row matches a task
            // entry by type number.
            fillData(detail, seq, categoryNumber, categoryName, typeNumber, validateType);
            fillData(entities, seq, categoryNumber, categoryName, typeNumber, validateType);
            seq ++;
        }
        // Refreshes the view after each validator so the newly added rows appear on the page.
        this.getView().updateView();
        return seq;
    }

    private void fillData(DynamicObjectCollection detail, int seq, String categoryNumber, String categoryName, String typeNumber, ValidateType validateType) {
        DynamicObject item = detail.addNew();
        item.set("seq", seq);
        item.set("categorynumber", categoryNumber);
        item.set("category", categoryName);
        item.set("typenumber", typeNumber);
        item.set("type", validateType.getName());
        item.set("comment", validateType.getDescription());
        item.set("state", ValidateStatus.NOT_RUN.getCode());
    }

    private boolean isIgnoreValidate(boolean isNotLightWeightLinux, String typeNumber) {
        List<String> envCtrlValidateTypes = Lists.newArrayList(
                ValidateType.TYPE_MACHINE_PATCH.getNumber(),
                ValidateType.TYPE_MACHINE_APPSTORE.getNumber(),
                ValidateType.TYPE_MACHINE_RS.getNumber(),
                ValidateType.TYPE_COMPONENT_REDIS_CONNECT.getNumber(),
                ValidateType.TYPE_COMPONENT_MESSAGE_QUEUE_CONNECT.getNumber());
        boolean ignoreDependencyValidate = CommonUtils.isOpenDependencyValidator()
                && StringUtils.equals(typeNumber, "dependency_third_party_package");
        return (!isNotLightWeightLinux && envCtrlValidateTypes.contains(typeNumber)) || ignoreDependencyValidate;
    }

    /**
     * Copies the task's overall status and total time onto the header, then updates each row whose
     * type number appears in the query result. Rows with no stored result keep their current
     * values. Nothing changes if the task has no records.
     */
    private void updateResult() {
        long taskId = (long)this.getModel().getValue("taskid");
        JSONObject task = queryTask(taskId);
        if (task.isEmpty()) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("totaltime", task.get("totaltime"));
        dataEntity.set("status", task.get("status"));
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("detail");
        for (DynamicObject entryEntity : entryEntities) {
            String typeNumber = entryEntity.getString("typenumber");
            JSONObject item = task.getJSONObject(typeNumber);
            if (item == null) {
                continue;
            }
            String state = item.getString("state");
            entryEntity.set("state", state);
            long costTime = item.getLongValue("costtime");
            entryEntity.set("costtime", costTime);
            // The raw cost time is kept in "costtime", and this field holds the formatted text for
            // display.
            entryEntity.set("time", kd.bos.mc.utils.CommonUtils.formatTime(costTime));
            String desc = item.getString("description");
            entryEntity.set("description", desc);
            // The description is written both to "description" and to the hyperlink field "desc".
            // The full text for the detail popup comes from "description_tag".
            entryEntity.set("desc", desc);
            entryEntity.set("description_tag", item.get("description_tag"));
            entryEntity.set("finishtime", item.get("finishtime"));
        }
        this.getView().updateView();
    }

    /**
     * Opens a modal mc_progress form using UpgradeValidateProgressFormPlugin. It receives every
     * custom parameter of this form plus "taskId", and it reports back through the
     * "UpgradeValidate" close callback.
     */
    private void validate() {
        long taskId = (long)this.getModel().getValue("taskid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_progress");
        parameter.setCaption("升级校验进度");
        // A fresh page id is used for each run so that a retry opens a new progress page instead
        // of reusing the earlier one.
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        parameter.setStatus(OperationStatus.ADDNEW);
        Map<String, Object> customParams = getCustomParams();
        customParams.put("taskId", taskId);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, "UpgradeValidate"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.addCustPlugin("kd.bos.mc.upgrade.validate.UpgradeValidateProgressFormPlugin");
        this.getView().showForm(parameter);
    }

    private void reset() {
        fillData();
    }

    /**
     * When status is "A" or "E", only "next" is shown. For any other status, including null, only
     * "retry" is shown.
     */
    private void setVisible() {
        String status = (String)this.getModel().getValue("status");
        if (!StringUtils.equals(status, "A") && !StringUtils.equals(status, "E")) {
            this.getView().setVisible(Boolean.TRUE, "retry");
            this.getView().setVisible(Boolean.FALSE, "next");
        } else {
            this.getView().setVisible(Boolean.FALSE, "retry");
            this.getView().setVisible(Boolean.TRUE, "next");
        }
    }

    /**
     * Rebuilds the upgrade parameters from the custom parameters that opened this page. For any
     * patch type other than WHOLE, it builds patch info from the selected patches; for WHOLE,
     * patch info stays null.
     */
    private void upgrade() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long clusterId = (long) parameter.getCustomParam("clusterId");
        String path = (String) parameter.getCustomParam("path");
        String products = (String) parameter.getCustomParam("product");
        String strDcId = (String) parameter.getCustomParam("strDcId");
        String upgradeType = (String) parameter.getCustomParam("upgradeType");
        Map<String, Object> executeSteps = (Map<String, Object>) parameter.getCustomParam("executeSteps");
        PatchType patchType = SerializationUtils.fromJsonString((String) parameter.getCustomParam("patchType"), PatchType.class);
        boolean isRestartEnv = (boolean) parameter.getCustomParam("restartEnv");
        UpgradeModel upgradeModel = UpgradeModel.getInstance((int) parameter.getCustomParam("upgradeMode"));
        UpgradeParam upgradeParam = new UpgradeParam(clusterId, strDcId, path, products, executeSteps);
        PatchInfo patchInfo = null;
        if (patchType.getCode() != PatchType.WHOLE.getCode()) {
            Environment environment = EnvironmentService.getEnvironment(clusterId);
            List<DataCenter> dataCenters = DataCenterService.getDataCenters(clusterId, strDcId, true);
            List<String> selectedPatches = patchType.getSelectPatches();
            String rootSign = patchType.getRootSign();
            patchInfo = UpgradeUtil.createSepPatchInfo(selectedPatches, environment, dataCenters, rootSign, true);
        }
        upgradeParam.setRestartEnv(isRestartEnv);
        upgradeParam.setUpgradeModel(upgradeModel);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setUpgradeType(upgradeType);
        // The returned JSON must hold "updateId". It is recorded against the validation task so
        // the check run is linked to the upgrade, then the upgrade progress page is shown.
        JSONObject status = FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
        long taskId = (long)this.getModel().getValue("taskid");
        ValidateDispatcher.updateUpdateId(taskId, status.getLong("updateId"));
        UpgradeUtil.showUpgradeProgress(this, clusterId, status);
    }

    /**
     * 点击描述时，打开详细描述页面
     *
     * @param index 校验项行索引
     */
    private void showDesc(int index) {
        // The popup uses "description_tag", not the shown "desc". Rows with a blank tag open
        // nothing.
        String desc = (String) this.getModel().getValue("description_tag", index);
        if (StringUtils.isBlank(desc)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_largertextedit");
        parameter.setCaption("详细描述");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("largeTextValue",desc);
        parameter.setCustomParam("lock",true);
        this.getView().showForm(parameter);
    }

    private boolean isNotLightWeightLinux(long clusterId) {
        boolean isNginxServer = UploadUtils.isDeployNginxServer(clusterId);
        boolean isLightWeightDeploy = kd.bos.mc.utils.CommonUtils.isLightWeightDeploy();
        JSONObject config = SelfConfService.getMcSelfConf("patchwarehousepath");
        String patchPath = Tools.getPathString(config.getString("patchwarehousepath"));
        boolean isWindows = patchPath.startsWith("file://");
        return !isWindows && !isNginxServer && !isLightWeightDeploy;
    }

    private Map<String, Object> getCustomParams() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Copying into a new map lets the caller add "taskId" without changing this form's own
        // parameter map.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.putAll(parameter.getCustomParams());
        return customParams;
    }

    /**
     * Returns an empty object when no rows exist. Otherwise the object holds "status" and
     * "totaltime", taken from the first row since every row repeats the header, plus one entry per
     * type number holding that item's state, cost, descriptions and finish time. If a type number
     * appears twice, the later row overwrites the earlier one.
     */
    private JSONObject queryTask(long taskId) {
        String sql = "select t1.fstatus, t1.ftotaltime, t2.ftypenumber, t2.fstate, t2.fcosttime, t2.fdescription, t2.fdescription_tag, t2.ffinishtime" +
                " from t_mc_validate_record t1 " +
                " inner join t_mc_validate_detail t2 on t2.fid = t1.FId" +
                " where t1.fid = ?";
        Object[] params = {taskId};
        try (DataSet data = DB.queryDataSet("queryTask", DBRoute.base, sql, params)) {
            int i = 0;
            JSONObject task = new JSONObject();
            if (data == null || data.isEmpty()) {
                return task;
            }
            for (Row datum : data) {
                if (i == 0) {
                    task.put("status", datum.get("fstatus"));
                    task.put("totaltime", datum.get("ftotaltime"));
                }
                JSONObject item = new JSONObject();
                item.put("state", datum.get("fstate"));
                item.put("costtime", datum.get("fcosttime"));
                item.put("description", datum.get("fdescription"));
                item.put("description_tag", datum.get("fdescription_tag"));
                item.put("finishtime", datum.get("ffinishtime"));
                task.put(datum.getString("ftypenumber"), item);
                i++;
            }
            return task;
        }
    }
}
