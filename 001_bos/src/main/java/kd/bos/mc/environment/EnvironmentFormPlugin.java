/*
 * Runs the cluster configuration form. On load, create and copy, it tidies the configuration entry
 * rows: it drops rows whose item is gone, adds must-inherit items and masks encrypted values.
 * After each bind it sets control visibility from the user type, the blue-green state, the monitor
 * database, ZooKeeper and cloud options. Field events filter pick lists, refuse conflicting
 * switches and keep paired fields in step. Save, upgrade and blue-green toggle are checked in
 * beforeDoOperation and finished in afterDoOperation, confirmCallBack and closedCallBack. The
 * originalPkId custom parameter links a green cluster page to the blue cluster it was opened from.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.Constants;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.entity.CommonConfEntity;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * 集群配置.
 */
public class EnvironmentFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final Logger LOGGER = LoggerBuilder.getLogger(EnvironmentFormPlugin.class);

    /**
     * Toolbar item keys. BAR_SAVE is also the confirm callback id that reruns the save after the
     * user accepts a monitor warning.
     */
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_UPGRADE = "bar_upgrade";
    private static final String BAR_UPGRADE_HISTORY = "bar_upgrade_history";
    private static final String BAR_VERSION_RECORD = "bar_version_record";
    private static final String BAR_BG_CLUSTER_TOGGLE = "bar_bg_cluster_toggle";
    private static final String BAR_SYNC_PROJECT = "btnsyncproj";

    /**
     * Callback ids. The first is used for the blue-green toggle confirmation. The second is used
     * for the close callback of both upgrade windows.
     */
    private static final String CALLBACK_BG_CLUSTER_TOGGLE = "execBgClusterToggle";
    private static final String CALLBACK_UPGRADE = "execRefreshList";

    /**
     * Maps a cluster permission code to the toolbar items it reveals for normal users in
     * setControlPropertyByUserType. For example, a user who holds only the modify code gets save
     * and the toggle button back, while upgrade stays hidden.
     */
    private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<String, String[]>() {
        private static final long serialVersionUID = 2253680305247402814L;

        {
            put(PermType.CLUSTER_UPDATE.getCode(), new String[] {BAR_UPGRADE});
            put(PermType.CLUSTER_MODIFY.getCode(), new String[] {BAR_SAVE, BAR_BG_CLUSTER_TOGGLE});
        }
    };
    /**
     * Keys of the blue/green switch label, panels and buttons that setBgClusterProperty shows and
     * setSwitchActive recolors.
     */
    private static final String LBL_SWITCH = "lbl_switch";
    private static final String PNL_SWITCH = "switch";
    private static final String PNL_BLUE = "pnl_blue";
    private static final String PNL_GREEN = "pnl_green";
    private static final String BTN_BLUE = "btn_blue";
    private static final String BTN_GREEN = "btn_green";
    private static final String COLOR_WHITE = "#FFFFFF";
    private static final String COLOR_BLACK = "#000000";
    private static final String COLOR_BLUE = "#1E90FF";
    private static final String COLOR_GREEN = "#32CD32";
    /**
     * VIEW_MONITOR_CONFIG is both the displayed URL field and the click key of the dialog.
     * ENTITY_MONITOR_CONFIG stores the full JSON string, whose "url" member is what gets
     * displayed.
     */
    private static final String VIEW_MONITOR_CONFIG = "monitorconfig";
    private static final String ENTITY_MONITOR_CONFIG = "entitymonitorconfig";

    /**
     * Wires the F7 hooks for the config-item and green-cluster pickers so beforeF7Select can
     * filter them. Also registers click handlers for the redis, switch and monitor controls and
     * item handlers for the toolbar, tab and sync button.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit userEdit = this.getControl("confproperty");
        userEdit.addBeforeF7SelectListener(this);
        BasedataEdit greenCluster = this.getControl("greencluster");
        greenCluster.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[] {"redisselect", "pnl_blue", "pnl_green", "monitorconfig"});
        this.addItemClickListeners("tbmain", "tabap", "btnsyncproj");
        Tab configToolBar = this.getControl("tabap");
        // This extra tab listener refuses the entry delete button when the model's isdelete value
        // is false. processData sets that value to false on the must-inherit rows it adds.
        configToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                if (evt.getOperationKey().equalsIgnoreCase("buttonapdel")) {
                    boolean isDel = (boolean)EnvironmentFormPlugin.this.getModel().getValue("isdelete");
                    if (!isDel) {
                        EnvironmentFormPlugin.this.getView().showErrorNotification("不允许删除公共配置数据！");
                        evt.setCancel(true);
                    }
                }
            }
        });
    }

    /**
     * The order matters. processData runs before setEncryptedView so that rows added automatically
     * are masked too, and setDataChanged(false) comes last. Without that last call, these
     * programmatic values would count as user edits, and the switch panels and upgrade would
     * refuse to proceed.
     */
    @Override
    public void afterLoadData(EventObject e) {
        processData();
        setEncryptedView();
        String instance = (String)this.getModel().getValue("dbinstance");
        // Refreshes dbstatus for the stored instance name. checkDbInstance writes "0" when the
        // name is blank.
        checkDbInstance(instance);
        String configString = (String)this.getModel().getValue(ENTITY_MONITOR_CONFIG);
        // Only the "url" member of the stored monitor JSON is shown. The whole string stays in
        // ENTITY_MONITOR_CONFIG.
        if(StringUtils.isNotEmpty(configString)) {
        	JSONObject object = JSON.parseObject(configString);
            this.getModel().setValue(VIEW_MONITOR_CONFIG, object.getString("url"));
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The pod-check retry count and interval are copied to the form only when the helper
        // returns at least one entry. An empty map leaves both fields untouched.
        Map<String,Integer> configs = AdvanceConfigHelper.getRestartPodCheckConfig(dataEntity.getLong("id"));
        if(!configs.isEmpty()) {
            this.getModel().setValue("retry_times", configs.get("mc.upgrade.restart.podcheck.retrytimes"));
            this.getModel().setValue("interval", configs.get("mc.upgrade.restart.podcheck.interval"));
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Applies the same row normalization as a load. A new page carrying originalPkId was opened by
     * reloadPage as the blue counterpart of a green cluster, so it starts with blue-green upgrade
     * switched on.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        processData();
        setEncryptedView();
        
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("originalPkId")) {
            this.getModel().setValue("bgcluster", Boolean.TRUE);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Reapplies every visibility and title rule each time data is bound, so switching records with
     * reloadPage or copy also refreshes the layout.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        changeFormTitle();
        setControlPropertyByUserType();
        setBgClusterProperty();
        setMonitorDbProperty();
        setZkProperty();
        setAdvancedParamsPanelVisible();
        setNacosVisible();
        setKdCloudPanelVisible();
    }

    /**
     * Reached through reloadPage when a green cluster is being created from the current blue one.
     * The copy is marked green and its bgcluster flag is cleared, because beforeFieldPostBack
     * forbids blue-green upgrade on green clusters.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.processData();
        this.setEncryptedView();
        this.getModel().setValue("isgreencluster", Boolean.TRUE);
        this.getModel().setValue("bgcluster", Boolean.FALSE);
    }

    @Override
    public void click(EventObject e) {
        Control ctrl = (Control)e.getSource();
        String key = ctrl.getKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (key) {
            // Opens the redis picker as a modal window. Its three selections come back in
            // closedCallBack under the same action id.
            case "redisselect":
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "redisselect"));
                parameter.setFormId("redis_select");
                this.getView().showForm(parameter);
                break;
            // Moves from a green cluster page to its blue counterpart. It does nothing when the
            // page already shows a blue cluster.
            case "pnl_blue":
                // 有未保存的改动时不允许切换集群
                if (getModel().getDataChanged()) {
                    this.getView().showTipNotification("数据内容已发生更改，请先保存后再继续操作。");
                    return;
                }
                if (isGreenCluster()) {
                    long clusterId = DynamicObjectUtils.getPkValue(dataEntity);
                    long blueClusterId;
                    // A primary key of 0 means an unsaved green copy. Its blue cluster id then
                    // comes from the originalPkId that reloadPage stored before invoking copy.
                    if (clusterId == 0L) {
                        blueClusterId = (Long)this.getView().getFormShowParameter().getCustomParam("originalPkId");
                    } else {
                        blueClusterId = BGUtils.getBlueClusterId(clusterId);
                    }
                    // If the blue id is 0 or no longer stored, reloadPage creates a new record
                    // that keeps this cluster's id as originalPkId.
                    this.reloadPage(blueClusterId, clusterId, Boolean.FALSE);
                }
                break;
            case "pnl_green":
                // 有未保存的改动时不允许切换集群
                if (getModel().getDataChanged()) {
                    this.getView().showTipNotification("数据内容已发生更改，请先保存后再继续操作。");
                    return;
                }
                // Moves from a blue page to its green cluster. If no stored green cluster is
                // referenced, reloadPage copies this cluster into a new green one.
                if (!isGreenCluster()) {
                    // 如果绿集群并未新增，则需要重新绑定绿集群
                    long greenClusterId = DynamicObjectUtils.getPkValue(dataEntity, "greencluster");
                    long clusterId = DynamicObjectUtils.getPkValue(dataEntity);
                    this.reloadPage(greenClusterId, clusterId, Boolean.TRUE);
                }
                break;
            case VIEW_MONITOR_CONFIG:
                  // Passes the current monitor JSON string to the dialog. The edited string is
                  // written back in closedCallBack under "monitor_config".
                  FormShowParameter fsp = new FormShowParameter();
                  fsp.setFormId("monitor_config");
                  fsp.getOpenStyle().setShowType(ShowType.Modal);
                  fsp.setCloseCallBack(new CloseCallBack(this, "monitor_config"));
                  fsp.setCustomParam("monitorConfig", getModel().getValue(ENTITY_MONITOR_CONFIG));
                  getView().showForm(fsp);
                  break;
            default :
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            // Writes the ZooKeeper root path back into the model with its own value, then
            // refreshes the whole view.
            case BAR_SAVE:
                // 重新写入zk根路径并刷新视图
                String root = this.getModel().getDataEntity().getString("zkrootpath");
                this.getModel().setValue("zkrootpath", root);
                this.getView().updateView();
                break;
            case BAR_SYNC_PROJECT:
                syncProject();
                break;
            case BAR_UPGRADE_HISTORY:
                showUpgradeHistory();
                break;
            case BAR_VERSION_RECORD:
                showVersionRecord();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        FormShowParameter fsp = e.getFormShowParameter();
        switch (name) {
            // Green clusters may not reference another green cluster. For blue clusters the list
            // shows only green clusters not already chosen elsewhere, further limited to permitted
            // cluster ids for normal users.
            case "greencluster":
                if (isGreenCluster()) {
                    e.setCancel(true);
                    this.getView().showErrorNotification("绿集群不能选择配置绿集群。");
                    return;
                }
                if (fsp instanceof ListShowParameter) {
                    ListShowParameter listShowParameter = (ListShowParameter)fsp;
                    QFilter filter = new QFilter("isgreencluster", "=", Boolean.TRUE);
                    // 排除已被选用的绿集群
                    filter.and("id", "not in", BGUtils.getChosenGreenClusterId());
                    // 普通用户只能选择拥有权限的集群
                    if(UserUtils.isNormalUser()) {
                        List<Long> clusterPerm = PermissionServiceHelper.getClusterPerm();
                        filter.and("id", "in", clusterPerm);
                    }
                    listShowParameter.getListFilterParameter().setFilter(filter);
                    // Tells the opened list that it is being used to choose a green cluster.
                    listShowParameter.setCustomParam("chooseGreenCluster", Boolean.TRUE.toString());
                }
                break;
            case "confproperty":
                // Collects the config items already used on the other rows and skips the current
                // row, so its own item stays selectable. For example, rows holding items 10, 11
                // and empty, with row 1 current, exclude only {10}.
                int count = this.getModel().getEntryRowCount("entryentity");
                int currRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                Set<Long> configSet = new HashSet<>();
                for (int i = 0; i < count; i++) {
                    if (i == currRow) {
                        continue;
                    }
                    Object o = this.getModel().getValue("confproperty", i);
                    if (o != null) {
                        DynamicObject dynamicObject = (DynamicObject)o;
                        configSet.add(dynamicObject.getLong("id"));
                    }
                }
                if (fsp instanceof ListShowParameter) {
                    QFilter filter = new QFilter("id", "not in", configSet);
                    // 只查询继承性质为0的可选配置，必须继承的配置默认会带出
                    filter.and("inheritnature", "=","0");
                    ((ListShowParameter)fsp).getListFilterParameter().setFilter(filter);
                }
                break;
            default : 
        	    break;
        }
    }

    /**
     * Checks switch changes before they reach the model. On a refusal, updateView puts the control
     * back to the model's value, so the screen and the data stay the same.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        Object source = e.getSource();
        if (!(source instanceof FieldEdit)) {
            return;
        }
        FieldEdit field = (FieldEdit)source;
        String key = field.getFieldKey();
        Object value = e.getValue();

        switch (key) {
            // bgcluster checks run in this order: green cluster, gray upgrade conflict, unsaved
            // record, then running upgrade and data-center settings. The last two also apply when
            // the switch is being turned off.
            case "bgcluster":
                if (isGreenCluster()) {
                    e.setCancel(true);
                    this.getView().updateView("bgcluster");
                    this.getView().showErrorNotification("绿集群无法启用蓝绿升级。");
                    return;
                }

                DynamicObject dataEntity = this.getModel().getDataEntity();
                Long pkValue = (Long)dataEntity.getPkValue();
                boolean newValue = ObjectUtil.parseBoolean(value);
                boolean isEnableGray = dataEntity.getBoolean("grayupgrade");
                if (newValue && isEnableGray) {
                    e.setCancel(true);
                    this.getView().updateView("bgcluster");
                    this.getView().showErrorNotification("灰度升级和蓝绿升级不可同时开启。");
                    break;
                }
                // A primary key of 0 means the cluster has never been saved. BGUtils checks need a
                // stored id.
                if (newValue && pkValue.equals(0L)) {
                    e.setCancel(true);
                    this.getView().updateView("bgcluster");
                    this.getView().showTipNotification("请先保存集群信息再启用蓝绿升级。");
                    break;
                }
                if (BGUtils.isBGUpdating(pkValue)) {
                    e.setCancel(true);
                    this.getView().updateView("bgcluster");
                    this.getView().showErrorNotification("集群正在升级中，不可切换启用状态。");
                    break;
                }

                String warmMsg = BGUtils.checkDcASettings(pkValue);
                if (StringUtils.isNotEmpty(warmMsg)) {
                    e.setCancel(true);
                    this.getView().updateView("bgcluster");
                    this.getView().showErrorNotification(warmMsg);
                }
                break;
            // Turning gray upgrade on is refused while blue-green is enabled. Any change is
            // refused on a green cluster.
            case "grayupgrade":
                boolean isBgCluster = (boolean)this.getModel().getValue("bgcluster");
                if (ObjectUtil.parseBoolean(value) && isBgCluster) {
                    e.setCancel(true);
                    this.getView().updateView("grayupgrade");
                    this.getView().showErrorNotification("灰度升级和蓝绿升级不可同时开启。");
                    return;
                }
                if (isGreenCluster()) {
                    e.setCancel(true);
                    this.getView().updateView("grayupgrade");
                    this.getView().showErrorNotification("绿集群无法启用灰度升级。");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads only the first entry of the change set. rowIndex is the entry row for entry fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        LargeTextEdit valueName = this.getControl("value");
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            // Keeps the large text "value" field and its tag field identical. This branch copies
            // edits to the tag, and the default branch copies tag edits back to "value".
            case "value":
                this.getModel().setValue(valueName.getTagFieldKey(), newValue, rowIndex);
                break;
            // Choosing a config item copies its encryption flag. The row then gets either the mask
            // or the item's default value, so a secret default is never put on screen.
            case "confproperty":
                if (Objects.nonNull(newValue)) {
                    boolean isEncrypt = ((DynamicObject)newValue).getBoolean("isencrypt");
                    this.getModel().setValue("isencrypt", isEncrypt, rowIndex);
                    if (isEncrypt) {
                        this.getModel().setValue("value", "******", rowIndex);
                    } else {
                        Object value = ((DynamicObject)newValue).get("value");
                        this.getModel().setValue("value", value, rowIndex);
                    }
                }
                break;
            // Copies the chosen ZooKeeper record's connection details into the plain fields that
            // setZkProperty shows when no record is linked.
            case "zookeeper":
                DynamicObject zk = (DynamicObject)this.getModel().getValue("zookeeper");
                if (Objects.nonNull(zk)) {
                    // 反显基础资料数据
                    this.getModel().setValue("zkurl", zk.getString("url"));
                    this.getModel().setValue("zkrootpath", zk.getString("rootpath"));
                    this.getModel().setValue("zkusername", zk.getString("username"));
                    this.getModel().setValue("zkpassword", zk.getString("password"));
                }
                break;
            // A different monitor database makes the old instance name and its status meaningless,
            // so both are reset. The instance field is enabled only while a database is selected.
            case "monitordb":
                boolean isDbNotNull = (newValue != null);
                this.getView().setEnable(isDbNotNull, "dbinstance");
                this.getView().setVisible(isDbNotNull, "dbstatus");
                this.getModel().setValue("dbinstance", "");
                this.getModel().setValue("dbstatus", "0");
                break;
            case "dbinstance":
                checkDbInstance(String.valueOf(newValue));
                break;
            // Clearing the summary text also clears the three redis references that closedCallBack
            // filled in.
            case "redisselect":
                if (Objects.isNull(newValue) || StringUtils.isBlank(newValue.toString())) {
                    this.getModel().setValue("redisalgo", null);
                    this.getModel().setValue("rediscache", null);
                    this.getModel().setValue("redissession", null);
                }
                break;
            // Clearing the displayed URL also drops the stored monitor JSON.
            case VIEW_MONITOR_CONFIG:
            	String monitorConfig = (String)this.getModel().getValue(VIEW_MONITOR_CONFIG);
            	if(StringUtils.isEmpty(monitorConfig)) {
            	     this.getModel().setValue(ENTITY_MONITOR_CONFIG,null);
            	}
            	break;
            case "isusekdcloud":
                setKdCloudPanelVisible();
                break;
            default:
                if (valueName.getTagFieldKey().equals(propName)) {
                    this.getModel().setValue(valueName.getKey(), newValue, rowIndex);
                }
                break;
        }
    }

    /**
     * Routes the three guarded operations to their checks. Any of them can cancel the operation
     * before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "save":
                beforeSave(e);
                break;
            case "bgclustertoggle":
                beforeBgClusterToggle(e);
                break;
            case "upgrade":
                beforeUpgrade(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "syncblueconfigs":
                syncBlueConfigs();
                break;
            // A new green cluster saved from a blue page is bound to that blue cluster, whose id
            // is kept in originalPkId.
            case "save":
                if (isGreenCluster()) {
                    Long originalId = (Long)this.getView().getFormShowParameter().getCustomParam("originalPkId");
                    if (originalId != null && originalId > 0L) {
                        BGUtils.bgClusterBind(this.getModel().getDataEntity(), originalId);
                    }
                }
                // 加密配置项若不是密文，前端显示为 ******
                DynamicObjectCollection cfs = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject cf : cfs) {
                    boolean isEncrypt = cf.getBoolean("isencrypt");
                    if (isEncrypt) {
                        String value = cf.getString("value");
                        if (CommonUtils.isCipherText(value)) {
                            continue;
                        }
                        cf.set("value", "******");
                        cf.set("value_tag", "******");
                    }
                }
                getModel().setDataChanged(false);
                break;
            case "upgrade":
                // The upgrade operation itself only passes the checks in beforeUpgrade. The actual
                // upgrade window is opened here.
                upgrade();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
            case "redisselect":
                Map returnData = (Map)this.getView().getReturnData();
                if (Objects.isNull(returnData)) {
                    return;
                }
                DynamicObject redisAlgo = (DynamicObject)returnData.get("redisalgo");
                DynamicObject redisCache = (DynamicObject)returnData.get("rediscache");
                DynamicObject redisSession = (DynamicObject)returnData.get("redissession");
                // Builds a summary such as "redis algo:A;redis缓存:B;" and then trims the trailing
                // separator. With no session chosen, the result is "redis algo:A;redis缓存:B".
                StringBuilder redisSelect = new StringBuilder();
                if (Objects.nonNull(redisAlgo)) {
                    redisSelect.append("redis algo:").append(redisAlgo.getString("name")).append(";");
                }
                if (Objects.nonNull(redisCache)) {
                    redisSelect.append("redis缓存:").append(redisCache.getString("name")).append(";");
                }
                if (Objects.nonNull(redisSession)) {
                    redisSelect.append("redis会话:").append(redisSession.getString("name"));
                }
                this.getModel().setValue("redisalgo", redisAlgo);
                this.getModel().setValue("rediscache", redisCache);
                this.getModel().setValue("redissession", redisSession);
                String redisInfo = org.apache.commons.lang3.StringUtils.removeEnd(redisSelect.toString(), ";");
                this.getModel().setValue("redisselect", redisInfo);
                break;
            case CALLBACK_UPGRADE:
                // A result map with success false shows its message, or a default text when the
                // message is blank. The parent list is refreshed in every case, including when the
                // window returns nothing.
                Object updateResult = e.getReturnData();
                if (updateResult instanceof Map) {
                    Map<String, Object> result = (Map<String, Object>)updateResult;
                    boolean isSuccess = (Boolean)result.get("success");
                    if (!isSuccess) {
                        String msg = String.valueOf(result.get("msg"));
                        if (StringUtils.isBlank(msg)) {
                            msg = "升级异常，详情请查看日志。";
                        }
                        this.getView().showErrorNotification(msg);
                    }
                }

                IFormView parentView = this.getView().getParentView();
                if (parentView instanceof IListView) {
                    parentView.invokeOperation("refresh");
                }
                break;
            case "monitor_config":
                // An empty return from the dialog leaves both the stored JSON and the displayed
                // URL unchanged.
                String configString = (String)e.getReturnData();
                if(StringUtils.isNotEmpty(configString)) {
                	JSONObject object = JSON.parseObject(configString);
                    this.getModel().setValue(ENTITY_MONITOR_CONFIG, configString);
                    this.getModel().setValue(VIEW_MONITOR_CONFIG, object.getString("url"));
                }
                break;
                default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            // Reruns the save with ignoremonitorcheck set. beforeSave looks for that variable and
            // skips the monitor database checks, so the same warning is not raised again.
            case BAR_SAVE:
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ignoremonitorcheck", Boolean.TRUE.toString());
                    this.getView().invokeOperation("save", option);
                }
                break;
            case CALLBACK_BG_CLUSTER_TOGGLE:
                // The toggle runs only here, after the user confirms. beforeBgClusterToggle
                // cancels the operation that triggered the confirmation.
                if (MessageBoxResult.Yes.equals(result)) {
                    bgClusterToggle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开资源同步设置窗口
     */
    private void syncProject() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if (pkValue == null || (Long)pkValue == 0L) {
            this.getView().showErrorNotification("请初始化集群后再同步信息。");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        // 传参为集群id
        long envId = (Long)pkValue;
        parameter.getCustomParams().put("envId", String.valueOf(envId));
        parameter.setFormId("mc_resource_settings");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Copies the blue cluster's configuration into this green cluster. It requires a saved green
     * cluster that some blue cluster references.
     */
    private void syncBlueConfigs() {
        Long envId = (Long)this.getModel().getDataEntity().getPkValue();
        if (envId.longValue() == 0L) {
            this.getView().showTipNotification("新增绿集群无需同步配置。");
            return;
        }
        long blueClusterId = BGUtils.getBlueClusterId(envId);
        if (blueClusterId == 0L) {
            this.getView().showTipNotification("绿集群未被引用，无法进同步。");
            return;
        }
        // The copy runs in its own new transaction. Any exception marks it for rollback and
        // reports an error, and the success message appears only when the block finishes without
        // one.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                LOGGER.info("开始执行蓝绿集群切换");
                BGUtils.syncBlueConfigs(blueClusterId, envId);
                this.getView().invokeOperation("refresh");
                LOGGER.info("蓝绿集群切换成功");
            } catch (Exception e1) {
                tx.markRollback();
                this.getView().showErrorNotification("同步配置失败，请查看相关日志信息。");
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
                return;
            }
        }
        this.getView().showSuccessNotification("同步配置成功。");
    }

    /**
     * Uses the primary key of the loaded entity. Failures report the exception message and log the
     * stack trace instead of propagating.
     */
    private void bgClusterToggle() {
        long clusterId = (long)this.getModel().getDataEntity(true).getPkValue();
        try {
            BGUtils.execBGClusterToggle(clusterId);
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification("蓝绿集群切换成功。");
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
    }

    /**
     * Blue-green upgrades use the META model and general upgrades use ALL. Only the old upgrade
     * window receives that model.
     */
    private void upgrade() {
        boolean isBgDeploy = (boolean)this.getModel().getValue("bgcluster");
        if (isBgDeploy) {
            // 蓝绿升级
            this.showUpgradeDetermine(UpgradeModel.META, UpgradeType.BLUE_GREEN);
        } else {
            // 普通升级
            this.showUpgradeDetermine(UpgradeModel.ALL, UpgradeType.GENERAL);
        }
    }

    private void showUpgradeDetermine(UpgradeModel upgradeModel, UpgradeType upgradeType) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long clusterId = dataEntity.getLong("id");
        boolean isEnableGray = dataEntity.getBoolean("grayupgrade");
        // A cluster with gray upgrade enabled always goes to the gray upgrade flow, whatever the
        // blue-green state.
        if (isEnableGray) {
            UpgradeUtil.showGrayUpgrade(this, clusterId);
            return;
        }
        // 兼容老升级功能，默认走新升级
        boolean useNewUpgrade = Boolean.parseBoolean(System.getProperty("useNewUpgrade", "true"));
        if(!useNewUpgrade) {
           // 集群环境补丁包存放目录下是否存在补丁包
            List<JSONObject> allVersion = null;
            boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
            // 获取可升级的版本
            try {
                allVersion = UpgradeUtil.getUpgradeAllVersion(clusterId);
            } catch(KDException e) {
                if(!existsSepPatch) {
                    this.getView().showErrorNotification(e.getErrorCode().getMessage());
                    return;
                }
            }
            // Fails only when there are neither versions nor a separate patch. For example, an
            // empty version list with a patch present still opens the window.
            if (CollectionUtils.isEmpty(allVersion) && !existsSepPatch) {
                this.getView().showErrorNotification("无可用升级包。");
                return;
            }
            showUpgradeWindow(clusterId, allVersion, existsSepPatch, upgradeModel, upgradeType);
        } else {
            showNewUpgradeWindow(clusterId, upgradeType);
        }
    }

    private void showUpgradeWindow(Long envId, List<JSONObject> allVersion, boolean existsSepPatch,
        UpgradeModel upgradeModel, UpgradeType upgradeType) {
        // Refuses to open without enabled data centers. The ids are passed as one comma-joined
        // string, for example "1,2".
        Set<String> dcIds = EnvironmentService.getEnableDcIds(envId);
        if(dcIds == null || dcIds.isEmpty()) {
            this.getView().showErrorNotification("该集群无启用的数据中心。");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("mc_update_choice");
        parameter.setCustomParam("envId", envId);
        parameter.setCustomParam("versions", allVersion);
        parameter.setCustomParam("isRestartEnv", Boolean.TRUE);
        parameter.setCustomParam("datacenters", String.join(",", dcIds));
        parameter.setCustomParam("existsSepPatch", existsSepPatch);
        parameter.setCustomParam("upgradeModel", upgradeModel);
        parameter.setCustomParam("upgradeType", upgradeType.getCode());
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_UPGRADE));
        this.getView().showForm(parameter);
    }
    
    /**
     * The data-center info must hold a "dcIds" set and a "dcVersions" object. Their absence is
     * reported the same way as no enabled data center.
     */
    private void showNewUpgradeWindow(long envId, UpgradeType upgradeType) {
        JSONObject dcInfo = EnvironmentService.getEnableDcInfo(envId);
        if (dcInfo.isEmpty()) {
            this.getView().showErrorNotification("该集群无启用的数据中心。");
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade");
        parameter.setStatus(OperationStatus.ADDNEW);
        // Opens as a new main tab in add-new status. Closing it goes to the same callback as the
        // old upgrade window.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("envId", envId);
        parameter.setCustomParam("upgradeType", upgradeType.getCode());

        Set<String> dcIds = dcInfo.getObject("dcIds", new TypeReference<Set<String>>(){});
        parameter.setCustomParam("allDcIds", String.join(",", dcIds));
        parameter.setCustomParam("dcVersions", dcInfo.getJSONObject("dcVersions"));
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_UPGRADE));
        this.getView().showForm(parameter);
    }

    /**
     * Needs a saved cluster. It passes id, name, number and service URL so the history page can
     * show them without reloading.
     */
    private void showUpgradeHistory() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long clusterId = dataEntity.getLong("id");
        if (clusterId == 0L) {
            this.getView().showErrorNotification("请初始化集群后再查看升级历史。");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mc_upgrade_history");
        parameter.setCustomParam("clusterId", clusterId);
        parameter.setCustomParam("cluster_name", dataEntity.getString("name"));
        parameter.setCustomParam("cluster_number", dataEntity.getString("number"));
        parameter.setCustomParam("service_url", dataEntity.getString("serviceurl"));
        this.getView().showForm(parameter);
    }

    private void showVersionRecord() {
        // Passes the map of data-center ids to names for this cluster to the version record
        // dialog.
        long clusterId = (long)this.getModel().getDataEntity(true).getPkValue();
        Map<Long, String> dcMap = DataCenterService.getDcIdNameMap(clusterId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("idNameMap", dcMap);
        parameter.setFormId("mc_version_record");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Checks run in order: modify permission, advanced settings, duplicate keys, then the monitor
     * database unless the ignoremonitorcheck variable is present. Each monitor warning cancels the
     * save and offers a confirm that reruns it.
     */
    private void beforeSave(BeforeDoOperationEventArgs e) {
        // 权限判断
        boolean hasModifyPerm = PermissionServiceHelper.clusterModify();
        if(!hasModifyPerm) {
            this.getView().showErrorNotification("当前用户无该集群的修改权限。");
            e.setCancel(true);
            return;
        }
        DynamicObjectCollection advanceConfigs = this.getModel().getEntryEntity("advanceconfig");
        for (DynamicObject advanceConfig : advanceConfigs) {
            String advanceKey = advanceConfig.getString("advancekey");
            String advanceValue = advanceConfig.getString("advancevalue");
            // priorityDmValidation returns true when a forbidden punctuation mark is present. For
            // example, "dm1,dm2" passes, while "dm1;dm2" and a full-width comma fail.
            if ("mc.upgrade.prioritydm".equals(advanceKey) && priorityDmValidation(advanceValue)) {
                this.getView().showErrorNotification(String.format("配置项[%s]中,若需要优先执行多个dm包请用','进行分隔。", "mc.upgrade.prioritydm"));
                e.setCancel(true);
                return;
            } else if ("mc.upload.server".equals(advanceKey) && StringUtils.isNotEmpty(advanceValue) && !HttpsHelper.connect(advanceValue)) {
                this.getView().showErrorNotification(String.format("nginx服务地址:%s 无法链接,请检查地址是否正确。", advanceValue));
                e.setCancel(true);
                return;
            }
        }
        String duplicateKey = checkDuplicateKey(advanceConfigs);
        if (StringUtils.isNotEmpty(duplicateKey)) {
            this.getView().showErrorNotification(String.format("配置项[%s]重复,请删除多余配置项。", duplicateKey));
            e.setCancel(true);
            return;
        }

        FormOperate op = (FormOperate)e.getSource();
        // Only the presence of the variable counts, not its value.
        if (op.getOption() != null && op.getOption().containsVariable("ignoremonitorcheck")) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject monitorDb = dataEntity.getDynamicObject("monitordb");
        if (monitorDb != null) {
            String instance = dataEntity.getString("dbinstance");
            if (StringUtils.isBlank(instance)) {
                e.setCancel(true);
                ConfirmCallBackListener listener = new ConfirmCallBackListener(BAR_SAVE, this);
                this.getView().showConfirm("Monitor数据库未配置实例名，是否继续？", MessageBoxOptions.OKCancel, listener);
                return;
            }

            // checkDbInstance writes dbstatus into the model, which is then read back from the
            // entity. "1" means both the database's own instance and the typed instance exist.
            checkDbInstance(instance);
            String dbStatus = dataEntity.getString("dbstatus");
            if (!StringUtils.equals(dbStatus, "1")) {
                e.setCancel(true);
                ConfirmCallBackListener listener = new ConfirmCallBackListener(BAR_SAVE, this);
                this.getView().showConfirm("Monitor数据库配置实例名不存在，是否继续？", MessageBoxOptions.OKCancel, listener);
            } else {
                // Only with a confirmed instance are the stored procedures checked. Both a
                // reported problem and an exception become a confirm that can rerun the save.
                SqlHelper sqlHelper = new SqlHelper(monitorDb);
                try {
                    String error = DbExecHelper.checkProcedures(sqlHelper, instance);
                    if (StringUtils.isNotEmpty(error)) {
                        e.setCancel(true);
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(BAR_SAVE, this);
                        this.getView().showConfirm(error + "，是否继续？", MessageBoxOptions.OKCancel, listener);
                    }
                } catch (Exception ex) {
                    LOGGER.error("check monitor procedure error.", ex);
                    e.setCancel(true);
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(BAR_SAVE, this);
                    this.getView().showConfirm("存储过程检查异常，" + ex.getMessage() + "，是否继续？", MessageBoxOptions.OKCancel, listener);
                }
            }
        }
    }

    /**
     * Cancels the operation on every path. After the checks pass, it only asks for confirmation,
     * and confirmCallBack performs the toggle.
     */
    private void beforeBgClusterToggle(BeforeDoOperationEventArgs e) {
        e.setCancel(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isBgDeploy = dataEntity.getBoolean("bgcluster");
        if (!isBgDeploy) {
            this.getView().showErrorNotification("集群未配置蓝绿升级信息，无法进行蓝绿集群切换。");
            return;
        }

        long clusterId = dataEntity.getLong("id");
        String msg = BGUtils.checkBGSettings(clusterId);
        if (StringUtils.isNotBlank(msg)) {
            this.getView().showErrorNotification(msg);
            return;
        }

        if (BGUtils.isBGUpdating(BGUtils.isExistGreenCluster(clusterId))) {
            this.getView().showErrorNotification("环境正在执行蓝绿升级，不允许执行蓝绿切换。");
            return;
        }

        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_BG_CLUSTER_TOGGLE, this);
        this.getView().showConfirm("确定要切换蓝绿集群吗？", MessageBoxOptions.YesNo, listener);
    }

    /**
     * Refuses an upgrade when the cluster is unsaved, has unsaved edits, lacks permission, while
     * the management center upgrades itself, or while cloud platform details are incomplete. It
     * then applies mode-specific checks.
     */
    private void beforeUpgrade(BeforeDoOperationEventArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long clusterId = dataEntity.getLong("id");
        if (clusterId == 0L) {
            this.getView().showErrorNotification("请初始化集群后再进行升级。");
            e.setCancel(true);
            return;
        }
        if(getModel().getDataChanged()) {
            this.getView().showTipNotification("数据内容已发生更改，请先保存后再继续操作。");
            e.setCancel(true);
            return;
        }
        // 权限判断
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if(!hasUpgradePerm) {
            this.getView().showErrorNotification("当前用户无该集群的升级权限。");
            e.setCancel(true);
            return;
        }
        boolean isMcSelfUpdating = UpgradeUtil.isUpdating(Constants.MC_SELF_ENV_ID.longValue());
        if (isMcSelfUpdating) {
            this.getView().showTipNotification("当前管理中心正在进行自升级操作，请等待升级完成。");
            e.setCancel(true);
            return;
        }
        // 金蝶云苍穹参数校验
        boolean isRight = EnvironmentService.checkKdCloudOperationsInfo(dataEntity);
        if(!isRight) {
            this.getView().showTipNotification("所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息再进行升级。");
            e.setCancel(true);
            return;
        }

        boolean isBgDeploy = dataEntity.getBoolean("bgcluster");
        // Blue-green mode needs no running blue-green upgrade, valid blue data-center settings and
        // a bound green cluster.
        if (isBgDeploy) {
            if (BGUtils.isBGUpdating(clusterId)) {
                this.getView().showTipNotification("当前集群正在进行蓝绿升级中，请双击集群查看升级进度。");
                e.setCancel(true);
                return;
            }

            // 校验蓝集群数据中心配置
            String msg = BGUtils.checkDcBSettings(clusterId);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }

            // 当前集群未配置绿集群
            DynamicObject greenCluster = dataEntity.getDynamicObject("greencluster");
            if (greenCluster == null) {
                this.getView().showTipNotification("该集群未配置绿集群。");
                e.setCancel(true);
            }
        } else {
            // General mode refuses green clusters, which are only upgraded through their blue
            // cluster, and clusters already upgrading.
            boolean isGreen = isGreenCluster();
            if (isGreen) {
                this.getView().showTipNotification("绿集群无法单独进行升级。");
                e.setCancel(true);
                return;
            }
            boolean isUpdating = UpgradeUtil.isUpdating(clusterId);
            if (isUpdating) {
                this.getView().showTipNotification("环境正在升级中，无法操作，请升级结束后重试。");
                e.setCancel(true);
            }
        }
    }

    /**
     * Loads the leaf config items marked must-inherit ("1") that are not already in the entry,
     * with all CommonConfEntity fields.
     */
    private DynamicObject[] getOtherMustInheritConfigs(Set<Long> exclude) {
        return BusinessDataServiceHelper.load("common_conf_entity",
            EntityUtils.getAllFieldStr(CommonConfEntity.class),
            new QFilter[] {new QFilter("inheritnature", "=", "1"), new QFilter("isleaf", "=", Boolean.TRUE),
                new QFilter("id", "not in", exclude)});
    }

    private boolean isGreenCluster() {
        return (boolean)this.getModel().getValue("isgreencluster");
    }

    /**
     * The disjunction of the key list and its set leaves only the extra copies. For keys [a, b, a,
     * a] and set {a, b} it leaves [a, a], which is returned as "a". It returns null when there are
     * no duplicates.
     */
    private String checkDuplicateKey(DynamicObjectCollection advanceConfigs) {
        List<String> keysList = new ArrayList<>();
        for (DynamicObject x : advanceConfigs) {
            keysList.add(x.getString("advancekey"));
        }
        Set<Object> set = new HashSet<>(keysList);
        List<String> disjunction = (List<String>)CollectionUtils.disjunction(keysList, set);
        if (!disjunction.isEmpty()) {
            return String.join(", ", new HashSet<>(disjunction));
        } else {
            return null;
        }
    }

    private boolean priorityDmValidation(String str) {
        // The character class holds ASCII and full-width punctuation. It leaves out the ASCII
        // comma, which is the allowed separator.
        String regEx = "[`~!@#$%^&*()+=|{}':;\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * Runs on load, create and copy before masking. It drops rows whose config item is gone and
     * fills empty values from the item's default. It also records which must-inherit items are
     * already present.
     */
    private void processData() {
        DynamicObjectCollection envConfigs = this.getModel().getEntryEntity("entryentity");
        // 移除配置项已不存在的行
        envConfigs.removeIf(ec -> Objects.isNull(ec.get("confproperty")));
        // 必须继承的配置需自动添加
        // 同时一并处理 "value"字段,若其为空，则赋值为配置项值
        Set<Long> mustCmfIds = new HashSet<>(envConfigs.size());
        for (DynamicObject ec : envConfigs) {
            DynamicObject cmf = (DynamicObject)ec.get("confproperty");
            String cmfValue = cmf.getString("value");
            String value = ec.getString("value");
            if (StringUtils.isEmpty(value)) {
                ec.set("value", cmfValue);
            }
            String valueTag = ec.getString("value_tag");
            if (StringUtils.isEmpty(valueTag)) {
                ec.set("value_tag", value);
            }
            String inherit = cmf.getString("inheritnature");
            if ("1".equals(inherit)) {
                mustCmfIds.add(cmf.getLong("id"));
            }
        }

        // 获取其他必须继承的配置
        DynamicObject[] otherMustInheritConfigs = getOtherMustInheritConfigs(mustCmfIds);
        for (DynamicObject ic : otherMustInheritConfigs) {
            int row = this.getModel().createNewEntryRow("entryentity");
            Object value = ic.get("value");
            this.getModel().setValue("value", value, row);
            this.getModel().setValue("value_tag", value, row);
            this.getModel().setValue("confproperty", ic.get("id"), row);
            this.getModel().setValue("isdelete", Boolean.FALSE, row);
        }
    }

    /**
     * Compares each row with every common config item by id. A row that was encrypted but whose
     * item no longer is gets its value cleared. Then the current flag is copied, and encrypted
     * rows show the mask instead of their value.
     */
    private void setEncryptedView() {
        DynamicObjectCollection commonCol = QueryServiceHelper.query("common_conf_entity", "id, isencrypt", null);
        DynamicObjectCollection evnCol = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        for (int i = 0; i < evnCol.size(); i++) {
            for (DynamicObject commonObj : commonCol) {
                if (commonObj.getLong("id") == ((DynamicObject)evnCol.get(i)).getLong("confproperty_id")) {
                    boolean isEncrypt = commonObj.getBoolean("isencrypt");
                    if (((DynamicObject)evnCol.get(i)).getBoolean("isencrypt")&& !isEncrypt) {
                        this.getModel().setValue("value", "", i);
                    }
                    this.getModel().setValue("isencrypt", isEncrypt, i);
                    if (isEncrypt) {
                        this.getModel().setValue("value", "******", i);
                    }
                }
            }
        }
    }

    /**
     * Gives the active panel the colored background and the other panel white. The active button
     * gets white text and the other black.
     */
    private void setSwitchActive(String panel, String btn, Object value, String otherPanel, String otherBtn) {
        switchStyleControl("bc", value, panel);
        switchStyleControl("bc", COLOR_WHITE, otherPanel);
        switchStyleControl("fc", COLOR_WHITE, btn);
        switchStyleControl("fc", COLOR_BLACK, otherBtn);
    }

    /**
     * Sends a single style property, such as "bc" for background or "fc" for font color, to the
     * control's metadata.
     */
    private void switchStyleControl(String property, Object value, String ctrlKey) {
        Map<String, Object> style = new HashMap<>(1);
        style.put(property, value);
        this.getView().updateControlMetadata(ctrlKey, style);
    }

    /**
     * Opens the counterpart record when its id is positive and stored. Otherwise it builds a new
     * one, in both cases remembering originalPkId for the new page.
     */
    private void reloadPage(long pkId, long originalPkId, Boolean isGreenCluster) {
        if ((pkId > 0L) && QueryServiceHelper.exists("mc_environment_entity", pkId)) {
            reloadPage(pkId, originalPkId);
        } else {
            reloadPage(originalPkId, isGreenCluster.booleanValue());
        }
    }

    private void reloadPage(long pkId, long originalPkId) {
        this.getView().getFormShowParameter().setCustomParam("originalPkId", originalPkId);
        FormUtil.reload(this.getView(), pkId);
    }

    /**
     * A new green cluster is a copy of the current page, and afterCopyData marks it green. A new
     * blue one is blank data, and afterCreateNewData switches on bgcluster because originalPkId is
     * present.
     */
    private void reloadPage(long originalPkId, boolean isGreenCluster) {
        this.getView().getFormShowParameter().setCustomParam("originalPkId", originalPkId);
        if (isGreenCluster) {
            this.getView().invokeOperation("copy");
        } else {
            FormUtil.createNewData(this.getView());
        }
    }

    /**
     * A blank instance gives status "0" without touching the database. Otherwise a monitor
     * database must be selected, and both its own instancename and the given instance must exist
     * for status "1".
     */
    private void checkDbInstance(String instance) {
        if (StringUtils.isBlank(instance)) {
            this.getModel().setValue("dbstatus", "0");
            return;
        }
        DynamicObject db = (DynamicObject)this.getModel().getValue("monitordb");
        String instanceName = db.getString("instancename");
        SqlHelper sqlHelper = new SqlHelper(db);
        boolean exists = sqlHelper.dbExists(instanceName) && sqlHelper.dbExists(instance);
        this.getModel().setValue("dbstatus", exists ? "1" : "0");
    }

    /**
     * Uses the localized cluster name as the page title and leaves the title as it is when the
     * name is empty.
     */
    private void changeFormTitle() {
        String title = ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue();
        if (StringUtils.isNotEmpty(title)) {
            MainPageUtils.setFormTitle(this.getView(), title);
        }
    }

    /**
     * Starts from defaults: the switch and upgrade are shown, sync and toggle are hidden. It then
     * hides every blue-green control when the feature is off. The switch appears only for
     * blue-green or green clusters, and green pages swap the upgrade and switch for sync.
     */
    private void setBgClusterProperty() {
        this.getView().setVisible(Boolean.TRUE, new String[] {"bgcluster", BAR_UPGRADE});
        this.getView().setVisible(Boolean.FALSE, new String[] {"syncblueconfigs", BAR_BG_CLUSTER_TOGGLE});

        if (!BGUtils.enableBGDeploy()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bgcluster", "greencluster", PNL_SWITCH, LBL_SWITCH});
        } else {
            boolean isBgDeploy = (boolean)this.getModel().getValue("bgcluster");
            boolean isGreen = isGreenCluster();
            if (!isBgDeploy && !isGreen) {
                this.getView().setVisible(Boolean.FALSE, new String[] {PNL_SWITCH, LBL_SWITCH});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {PNL_SWITCH, LBL_SWITCH});
                if (isGreen) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"bgcluster", BAR_UPGRADE});
                    this.getView().setVisible(Boolean.TRUE, new String[] {"syncblueconfigs"});
                    this.setSwitchActive(PNL_GREEN, BTN_GREEN, COLOR_GREEN, PNL_BLUE, BTN_BLUE);
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[] {BAR_BG_CLUSTER_TOGGLE});
                    this.setSwitchActive(PNL_BLUE, BTN_BLUE, COLOR_BLUE, PNL_GREEN, BTN_GREEN);
                }
            }
        }
    }

    /**
     * Normal users first lose save, toggle and upgrade, then get back those their permission codes
     * unlock through PERM_KEY_MAP. Project sync is shown only to admins, and guests also lose the
     * entry add and delete buttons.
     */
    private void setControlPropertyByUserType() {
        if(UserUtils.isNormalUser()) {
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE, BAR_BG_CLUSTER_TOGGLE, BAR_UPGRADE);
            List<String> clusterPermDetail = PermissionServiceHelper.getClusterPermDetail();
            List<String[]> collect = PERM_KEY_MAP.entrySet().stream()
                .filter(e -> clusterPermDetail.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
            collect.forEach(s -> this.getView().setVisible(Boolean.TRUE, s));
        }
        this.getView().setVisible(UserUtils.isAdmin(), BAR_SYNC_PROJECT);
        //游客只有查看权限
        if(UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE, BAR_UPGRADE, BAR_BG_CLUSTER_TOGGLE, "buttonapnew", "buttonapdel", "addadvance", "deleteadvence");
        }
    }

    private void setMonitorDbProperty() {
        DynamicObject monitorDb = (DynamicObject)this.getModel().getValue("monitordb");
        boolean isDbNotNull = monitorDb != null;
        this.getView().setEnable(isDbNotNull, "dbinstance");
        // Like the propertyChanged branch, the instance field can only be edited and its status
        // seen once a monitor database is chosen.
        this.getView().setVisible(isDbNotNull, "dbstatus");
    }

    private void setZkProperty() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean zkDetailVisible, zkVisible, isMustInput;
        // A new record must pick a ZooKeeper record. An existing record without one shows the
        // plain connection fields, and the picker is hidden and optional.
        if (OperationStatus.ADDNEW.equals(status)) {
            zkDetailVisible = false;
            zkVisible = true;
            isMustInput = true;
        } else {
            DynamicObject zookeeper = (DynamicObject)this.getModel().getValue("zookeeper");
            if (Objects.isNull(zookeeper)) {
                zkDetailVisible = true;
                zkVisible = false;
                isMustInput = false;
            } else {
                zkDetailVisible = false;
                zkVisible = true;
                isMustInput = true;
            }
        }
        this.getView().setVisible(zkDetailVisible, "zkurl", "zkrootpath", "zkusername", "zkpassword");
        this.getView().setVisible(zkVisible, "zookeeper");
        BasedataEdit zkEdit = this.getControl("zookeeper");
        zkEdit.setMustInput(isMustInput);
    }

    // 是否显示为高级参数面板tab页
    private void setAdvancedParamsPanelVisible() {
        // The tab stays hidden unless the JVM property is set to "true".
        boolean isShowAdvancedParamsPanel =
            Boolean.parseBoolean(System.getProperty("isShowAdvancedParamsPanel", "false"));
        this.getView().setVisible(isShowAdvancedParamsPanel, "tabpageap1");
    }

    private void setNacosVisible() {
        // The nacos control follows the mc_nacos_config system flag.
        this.getView().setVisible(CommonUtils.getSystemBoolean("mc_nacos_config"), "nacos");
    }

    private void setKdCloudPanelVisible() {
        boolean isUseKdCloud = (boolean)this.getModel().getValue("isusekdcloud");
        Tab tab = getControl("tabap");
        String currentTab =  tab.getCurrentTab();
        // Switches to the config tab before hiding the cloud tab, so a hidden tab is not left
        // active.
        if (StringUtils.equals(currentTab, "kdcloud") && !isUseKdCloud) {
            tab.activeTab("config");
        }
        this.getView().setVisible(isUseKdCloud, "kdcloud");
    }
}
