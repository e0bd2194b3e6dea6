/*
 * Backs a data-center edit form. It loads an existing data center named by the "dcId" show
 * parameter into the model. On OK it validates the fields, assembles a DataCenter and saves it in
 * a new transaction under the "tenantId" parameter. It then opens a synchronization form, asks
 * whether to resync, or reports success to the parent view and closes. Clicks, property changes,
 * confirm boxes and child-form closes are dispatched by switch on a control or callback id, so a
 * confirm opened with an id resumes in the matching case of confirmCallBack or closedCallBack.
 * Database rows come from MCDataCenterDbPlugin reading this view's entry grids.
 */
package kd.bos.mc.datacenter;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCDBType;
import kd.bos.mc.MCProperties;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.YZJApiUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 数据中心
 *
 */
public class MCDataCenterFormPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    /**
     * Model field holding the tenant id as a String; saveData and hasMultiMeta turn it into a long
     * with Long.parseLong, so it must be numeric whenever it is non-empty.
     */
    private static final String TENANT_ID = "tenantid";
    private static final String DATACENER_CODE = "code";

    /**
     * Action id passed to SyncDataCenterUpdater when a database build is confirmed; it also comes
     * back as the close action id of that form.
     */
    public static final String EXE_DATA_CENTER = "exeDataCenter";

    /**
     * Used both as a confirm callback id (resync prompt) and as the action id of the
     * synchronization form; closedCallBack treats its close as success.
     */
    public static final String EXE_SYNCHRONIZATION = "exeSynchronization";

    /**
     * Same role as EXE_SYNCHRONIZATION, but used when only the admin phone changed.
     */
    public static final String EXE_ONLY_ADMIN_PHONE = "exeOnlyAdminPhone";

    private static final String BUTTON_OK = "btnok";

    private static final String BUTTON_UPLOAD = "uploadbtn";

    private static final String BUTTON_CREATE_DB = "createdb";

    private static final String IS_DEFAULT = "isdefault";

    private static final String ENABLE_READONLY = "dbreadonly";
    
    private static final String BUTTON_ADD_READDB = "addreaddb";
    private static final String BUTTON_ADD_READDB_META = "addreaddbmeta";
    /**
     * Values of the choice radio (new, register, share). The Yzj group radio below uses the same
     * strings, for example "3" in both groups, so a value must only be compared against the
     * constants of the group it was read from.
     */
    private static final String RADIO_NEW = "3";
    private static final String RADIO_REGISTER = "2";
    private static final String RADIO_SHARE = "1";
    /**
     * Values of the Yzj group radio: "1" is unused, "2" public and "3" private. getYzjGroupValue
     * falls back to "1" when the field is null.
     */
    private static final String RADIO_PRIVATE = "3";
    private static final String RADIO_PUBLIC = "2";
    private static final String RADIO_NOUSE = "1";
    private static final String YUNZHIJIA_GOURP = "yunzhijiagroup";
    private static final String CHOICE_GROUP = "choicegroup";
    private static final String PANEL_NEW = "panelnew";
    private static final String PANEL_SHARE = "panelshare";
    private static final String PANEL_REGISTER = "panelregister";
    private static final String PANEL_YZJ_CHOICE = "panelyzjbutton";

    /**
     * Entry grid keys. saveData collects rows from all three. hasMultiMeta inspects the main grid
     * plus either the A or the B grid, depending on the tenant's deployment.
     */
    private static final String MAIN_LIST = "entryentity";
    private static final String META_A_LIST = "entryentitya";
    private static final String META_B_LIST = "entryentityb";

    private static final String BUTTON_ES_ARCHIVE = "eslogarchiveinfo";

    private static final String ES_BASEDATA_LIST = "eslog";

    private static final String ENABLE_ESLOG = "iseslogenable";

    private static final String ES_CLUSTER = "escluster";

    private static final String RADIO_BUTTON_NEW = "radionew";
    private static final String DATA_CENTER_LOGIN_TYPE = "logintype";
    private static final String DATA_CENTER_SSO_PLUGIN = "ssoplugin";

    /**
     * Login type codes stored in the comma-framed "logintype" value, for example ",0,2,3,". The
     * names are the captions of the combo items built in displayLoginTypeCombo.
     */
    private static final String LOGIN_TYPE_PUBLIC = "0";
    private static final String LOGIN_TYPE_PUBLIC_NAME = "公有云云之家";
    private static final String LOGIN_TYPE_PRIVATE = "1";
    private static final String LOGIN_TYPE_PRIVATE_NAME = "私有云云之家";
    private static final String LOGIN_TYPE_SELF = "2";
    private static final String LOGIN_TYPE_SELF_NAME = "自建账号";
    private static final String LOGIN_TYPE_SSO = "3";
    private static final String LOGIN_TYPE_SSO_NAME = "第三方认证";

    private static final String DATA_CENTER_DOMAIN = "datacenterdomain";

    /**
     * Shared between propertyChanged and confirmCallBack for the ES-log checkbox. While true,
     * propertyChanged skips its checks and confirm, so reverting the checkbox programmatically
     * does not open another dialog.
     */
    private boolean isSetValue;

    private static final String OLAP_LIST = "olap";

    private static final String OLAP_BUDGET = "olapbudget";

    /**
     * Enabled or disabled together by afterCreateNewData according to whether the data center may
     * be edited.
     */
    private static final String[] BUTTONS = { BUTTON_OK, BUTTON_CREATE_DB};

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCDataCenterFormPlugin.class);
    /**
     * 注册控件点击 事件
     *
     */
    @Override
    public void registerListener(EventObject e) {
        // The upload button gets an upload listener, and the other keys get click listeners; click
        // only has cases for OK, create-db and ES archive, and the two checkboxes are acted on in
        // propertyChanged.
        Button uploadBtn = (Button) this.getControl(BUTTON_UPLOAD);
        uploadBtn.addUploadListener(this);
        this.addClickListeners(BUTTON_OK, BUTTON_CREATE_DB, IS_DEFAULT, ENABLE_READONLY, BUTTON_ES_ARCHIVE);
    }

    /**
     * Masks an 11-digit admin phone for display, for example 13812345678 becomes 138****5678.
     * saveData recognises the "****" marker and keeps the stored number, so an untouched masked
     * value is never written back.
     */
    public void beforeBindData(EventObject e) {
        String adminPhone = (String)this.getModel().getValue("adminphone");
        if (StringUtils.isNotEmpty(adminPhone) && adminPhone.length() == 11) {
            adminPhone = adminPhone.substring(0, 3) + "****" + adminPhone.substring(7);
            this.getModel().setValue("adminphone", adminPhone);
        }
    }

    /**
     * 单据工具栏按钮点击事件
     *
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BUTTON_CREATE_DB: {
                this.createDB();
                break;
            }
            case BUTTON_OK: {
                // True while some database row is still not fully built. The OK action is then
                // deferred to a confirm whose callback id is BUTTON_OK, and confirmCallBack calls
                // saveData only on yes.
                boolean unSuccess = MCDataCenterDbPlugin.checkInvalidStatus(getView());
                if (unSuccess) {
                    this.getView().showConfirm("数据库还未完全创建完毕，确认不创建？", MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(key, this));
                    return;
                }
                this.saveData();
                break;
            }

            case BUTTON_ES_ARCHIVE: {
                showESArchive();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the archive settings as a modal child form and passes the current JSON text as "data"
     * when it is present. closedCallBack stores whatever the child returns, re-serialised to a
     * JSON string, under the same key.
     */
    private void showESArchive() {
        final Map<String, Object> para = new HashMap<>(1);
        para.put("formId", "mc_es_archive");
        final FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        String esArchive = (String)this.getModel().getValue(BUTTON_ES_ARCHIVE);
        if (StringUtils.isNotEmpty(esArchive)) {
            fsp.setCustomParam("data", esArchive);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ES_ARCHIVE));
        this.getView().showForm(fsp);
    }

    /**
     * Description: 点击解析按钮，解析key文件数据
     *
     */
    @Override
    public void upload(UploadEvent evt) {
        // The first upload entry may be a Map carrying "url" or a plain String URL. The file is
        // read from the temp file cache one byte at a time into memory and stored Base64-encoded
        // in "keyfile". A read failure is logged and shown as an error. The tip notification after
        // the try/catch is shown on both paths.
        String url = StringUtils.getEmpty();

        if (evt.getUrls()[0] instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>)evt.getUrls()[0];
            url = map.get("url");
        } else if (evt.getUrls()[0] instanceof String) {
            url = (String)evt.getUrls()[0];
        }

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            InputStream inputStream = cache.getInputStream(url);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read()) != -1) {
                outStream.write(len);
            }
            outStream.flush();
            byte[] fileBytes = outStream.toByteArray();
            String keyStr = Base64.getEncoder().encodeToString(fileBytes);
            getModel().setValue("keyfile", keyStr);
        }catch (Exception e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            getView().showErrMessage("解析Key文件", "解析云之家Key文件失败！");
        }
        getView().showTipNotification("当前版本不支持解析云之家key文件，请转至苍穹平台操作");
    }

    /**
     * 确认弹出框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The switch keys come from the ids given to each ConfirmCallBackListener, so every
        // confirm opened in this plugin resumes here.
        boolean yes = evt.getResult().equals(MessageBoxResult.Yes);
        String key = evt.getCallBackId();
        switch (key) {
            case IS_DEFAULT: {
                // Declining the "switch default data center" prompt unchecks the box again.
                // Accepting leaves it checked, and saveData later writes it through setDefault.
                if (!yes) {
                    this.getModel().setValue(IS_DEFAULT, Boolean.FALSE);
                }
                break;
            }
            case ENABLE_ESLOG: {
                // On decline, isSetValue is raised before the checkbox is flipped back, so the
                // propertyChanged fired by that flip sees the flag and shows no second confirm. On
                // yes the flag is cleared.
                isSetValue = !yes;
                if (!yes) {
                    this.getModel().setValue(ENABLE_ESLOG, !(Boolean)this.getModel().getValue(ENABLE_ESLOG));
                }
                break;
            }
            case BUTTON_CREATE_DB: {
                if (!yes) {
                    return;
                }
                try {
                    // Builds a DataCenter from the current grids (a random 15-digit id if the form
                    // has no centerid yet) and hands it to the build form. Any failure is logged
                    // and shown as a notification instead of propagating.
                    DataCenter dc = getCreateDbDataCenter();
                    this.getView().showForm(SyncDataCenterUpdater.getShowParameter(EXE_DATA_CENTER, dc, this));
                    Tools.addLog("mc_datacenter_entity", "提交建库", String.format("数据中心[%s]开始执行建库", dc.getDcName()));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    Tools.addLog("mc_datacenter_entity", "提交建库", "建库失败");
                    this.getView().showErrorNotification("建库错误：" + e.getMessage());
                }
                break;
            }
            case EXE_SYNCHRONIZATION:
            case EXE_ONLY_ADMIN_PHONE: {
                // The data center is already committed when these prompts appear, so declining the
                // resync still reports success and closes the form.
                if (!yes) {
                    showSuccessAndClose();
                    return;
                }
                // saveData writes centerid back after a successful save, so here it holds the id
                // of the record that was just saved.
                Object centerId = this.getModel().getValue("centerid");
                try {
                    DataCenter dc = DataCenterService.getDataCenterById((Long)centerId);
                    if (Objects.isNull(dc)) {
                        throw new Exception("数据中心不存在");
                    }

                    this.getView().showForm(SyncDataCenterUpdater.getShowParameter(key, dc, this));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    Tools.addLog("mc_datacenter_entity", "同步数据中心",
                        "同步数据中心[" + centerId + "]" + "失败");
                }
                break;
            }
            case BUTTON_OK: {
                if (yes) {
                    this.saveData();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * 消息框回调 事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // Fired when a child form closes. Synchronization forms report success. The archive form
        // only updates the field when it returned data; closing it without data keeps the previous
        // value.
        switch (e.getActionId()) {
            case EXE_SYNCHRONIZATION:
            case EXE_ONLY_ADMIN_PHONE:
                this.showSuccessAndClose();
                break;
            case BUTTON_ES_ARCHIVE: {
                if (Objects.isNull(e.getReturnData())) {
                    return;
                }
                this.getModel().setValue(BUTTON_ES_ARCHIVE, JSONObject.toJSONString(e.getReturnData()));
                break;
            }
            default:
                break;
        }
    }

    private void showSuccessAndClose() {
        // The presence of the "dcId" show parameter decides the wording: no id means the form
        // created a new data center. The parent view shows the message for 2000 ms and receives a
        // form action; the form closes even without a parent.
        Object dataCenterId = getView().getFormShowParameter().getCustomParam("dcId");
        boolean isNew = Objects.isNull(dataCenterId);
        IFormView tenantView = this.getView().getParentView();
        if (Objects.nonNull(tenantView)) {
            String message = String.format("%s数据中心成功，请重新发布集群。", isNew ? "创建" : "修改");
            tenantView.showSuccessNotification(message, 2000);
            this.getView().sendFormAction(tenantView);
        }
        this.getView().close();
    }

    /**
     * 校验共享或注册信息数据
     *
     * @param choiceValue
     * @return 提供必要参数，未能完整提供返回 false
     */
    private boolean checkShareAndRegisterData(String choiceValue) {
        // 校验参数
        boolean isReturn = true;
        // 校验注册数据
        if (RADIO_REGISTER.equals(choiceValue)) {
            Object companyName = this.getModel().getValue("companyname");
            if (companyName == null || StringUtils.isEmpty(trimString(companyName))) {
                this.getView().showTipNotification("工作圈名称不能为空");
                isReturn = false;
            }
            if (isReturn) {
                Object eid = this.getModel().getValue("eid");
                if (eid == null) {
                    this.getView().showTipNotification("工作圈id不能为空");
                    isReturn = false;
                }
            }
            if (isReturn) {
                Object keyfile = this.getModel().getValue("keyfile");
                if (keyfile == null || StringUtils.isEmpty(trimString(keyfile))) {
                    this.getView().showTipNotification("key文件内容不能为空");
                    isReturn = false;
                }
            }
        }
        // 校验共享数据
        if (RADIO_SHARE.equals(choiceValue)) {
            Object companyName = this.getModel().getValue("companynameb");
            if (companyName == null || StringUtils.isEmpty(trimString(companyName))) {
                this.getView().showTipNotification("工作圈名称不能为空");
                isReturn = false;
            }
        }
        return isReturn;
    }

    /**
     * Returns the trimmed text only for String values; null and any non-String value, such as a
     * number, yield "", which callers then treat as empty.
     */
    private String trimString(Object companyName) {
        String str = "";
        if (companyName instanceof String) {
            // 移除字符串前后的空格
            str = ((String)companyName).trim();
        }
        return str;
    }

    private DataCenter getCreateDbDataCenter() throws Exception {
        // When the form has no centerid yet, a random 15-digit id is assigned to this unsaved
        // build request. The one-argument getSaveDBList collects the database rows for the build.
        DataCenter dataCenter = new DataCenter();
        dataCenter.setDcName((String)this.getModel().getValue("dbcentername"));
        Long centerId = (Long)this.getModel().getValue("centerid");
        if (centerId != null) {
            dataCenter.setCenterId(centerId);
        } else {
            dataCenter.setCenterId(Long.valueOf(StringUtils.randomNumber(15)));
        }
        dataCenter.setDataBaseList(MCDataCenterDbPlugin.getSaveDBList(this.getView()));
        return dataCenter;
    }

    /**
     * 保存数据
     */
    private void saveData() {
        //保存数据中心数据
        String number = (String)this.getModel().getValue(DATACENER_CODE);
        String name = (String)this.getModel().getValue("dbcentername");
        String strAdminPhone = (String)this.getModel().getValue("adminphone");

        // 校验必填数据
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name) || StringUtils.isEmpty(strAdminPhone)) {
            this.getView().showTipNotification("必填项不能为空，请填写后再保存");
            return;
        }
        Long centerId = (Long)this.getModel().getValue("centerid");
        // Returns the stored record when one exists, otherwise a fresh DataCenter, so the checks
        // and setters below work on one object in both cases.
        DataCenter dataCenter = this.getDataCenter(centerId);

        // 校验是否可编辑
        if (dataCenter.isEnable()) {
            this.getView().showErrorNotification("当前数据中心是启用状态，不能修改，请先更改为未启用状态!");
            return;
        }

        // 校验是否重复
        if (DataCenterService.isExistNumber(number, centerId)) {
            this.getView().showTipNotification("数据中心编码不能重复");
            return;
        }

        // 校验分库
        if (hasMultiMeta()) {
            this.getView().showTipNotification("分库中存在多个元数据库，请检查分库信息");
            return;
        }

        // 校验数据
        if (isYUNZHIJPublic()) {
            String choiceValue = getChoiceValue();
            if (!checkShareAndRegisterData(choiceValue)) {
                return;
            }
            if (RADIO_NEW.equals(choiceValue)) {
                // 注册工作圈相关
                Object companyName = this.getModel().getValue("companynamec");
                if (companyName == null || StringUtils.isEmpty(trimString(companyName))) {
                    this.getView().showTipNotification("工作圈名称不能为空");
                    return;
                }
                
                Object yzjaccount = this.getModel().getValue("yzjaccount");
                if (yzjaccount == null || StringUtils.isEmpty(trimString(yzjaccount))) {
                    this.getView().showTipNotification("云之家账号不能为空");
                    return;
                }

                String workGroup = trimString(companyName);
                String userAccount = trimString(yzjaccount);
                Map<String, Object> data = new HashMap<>();
                data.put("account", userAccount);
                data.put("name", workGroup);
                data.put("companyname", workGroup);

                String yzjUrl = MCProperties.get("yzj.url");

                try {
                    YzjCompany company = YZJApiUtil.createYzjCompany(yzjUrl, data);
                    if (company != null && StringUtils.isNotEmpty(company.getEid())) {
                        this.getModel().setValue(CHOICE_GROUP, RADIO_REGISTER);
                        this.getModel().setValue("companyname", workGroup);
                        this.getModel().setValue("eid", company.getEid());
                        this.getModel().setValue("keyfile", company.getKeyFile());
                        this.getModel().setValue("yzjurl", yzjUrl);
                    }
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    this.getView().showTipNotification(String.format("工作圈失败：%s", e.getMessage()));
                }
            }
        }
        // In private mode displayFexPanelByYzjSetting never leaves "new" selected, so only the
        // share/register checks apply here.
        if (isYUNZHIJPrivate()) {
            String choiceValue = getChoiceValue();
            if (!checkShareAndRegisterData(choiceValue)) {
                return;
            }
        }

        // 保存数据
        dataCenter.setCode(number);
        dataCenter.setDcName(name);
        boolean sync4AdminPhone = false;
        // A phone change triggers a later resync prompt only for a data center that already has an
        // id. A value still containing "****" is the masked display text, so the stored number is
        // kept and no resync is requested. Then the first "+86" prefix, optionally followed by
        // "-", is stripped; for example "+86-13812345678" becomes "13812345678".
        Object adminPhone = this.getModel().getValue("adminphone");
        if (adminPhone != null) {
            String newPhone = trimString(adminPhone);
            String oriPhone = dataCenter.getAdminPhone();
            if (Objects.nonNull(dataCenter.getCenterId()) && !newPhone.equals(oriPhone)) {
                sync4AdminPhone = true;
            }
            if (newPhone.contains("****")) {
                newPhone = oriPhone;
                sync4AdminPhone = false;
            }
            dataCenter.setAdminPhone(newPhone.replaceFirst("\\+86([-]?)", ""));
        }

        Object adminEmail = this.getModel().getValue("adminemail");
        if (adminEmail != null) {
            dataCenter.setAdminEmail(trimString(adminEmail));
        }

        Object userPhone = this.getModel().getValue("userphone");
        if (userPhone != null) {
            dataCenter.setUserPhone(trimString(userPhone));
        }

        Object outSystemFlag = this.getModel().getValue("outsystemflag");
        if (outSystemFlag != null) {
            dataCenter.setOutSystemFlag(trimString(outSystemFlag));
        }

        Object version = this.getModel().getValue("version");
        if (version != null) {
            dataCenter.setVersion(trimString(version));
        }

        Object loginType = this.getModel().getValue(DATA_CENTER_LOGIN_TYPE);
        if (loginType != null) {
            dataCenter.setLoginType(trimString(loginType));
        }

        Object ssoPlugin = this.getModel().getValue(DATA_CENTER_SSO_PLUGIN);
        if (ssoPlugin != null) {
            dataCenter.setSsoPlugin(trimString(ssoPlugin));
        }

        // The checkbox values are cast straight to Boolean; only a null value is skipped.
        Object isDefault = this.getModel().getValue(IS_DEFAULT);
        if (isDefault != null) {
            Boolean defaultValue = (Boolean)isDefault;
            dataCenter.setDefault(defaultValue);
        }
        Object dbReadOnly = this.getModel().getValue(ENABLE_READONLY);
        if (dbReadOnly != null) {
            Boolean dbReadOnlyValue = (Boolean)dbReadOnly;
            dataCenter.setDbReadOnly(dbReadOnlyValue);
        }

        Object isSynchorized = this.getModel().getValue("issynchorized");
        if (isSynchorized != null) {
            dataCenter.setSynchronize((Boolean)isSynchorized);
        }
        Object isDtsEnable = this.getModel().getValue("isdtsenable");
        if (isDtsEnable != null) {
            dataCenter.setDtsEnable((Boolean)isDtsEnable);
        }
        Object dcDomain = this.getModel().getValue(DATA_CENTER_DOMAIN);
        if(dcDomain != null){
            dataCenter.setDcDomain(dcDomain.toString().trim());
        }

        // YzjCompany 信息
        YzjCompany company = getYZJCompany();
        dataCenter.setYzjCompany(company);
        String yzjValue = getYzjGroupValue();
        dataCenter.setUseYzj(yzjValue);

        Object versionObj = this.getModel().getValue("version");
        if (versionObj != null) {
            dataCenter.setVersion(trimString(versionObj));
        }
        try {
            // Order matters. checkMustConfig sees only the main grid, and checkMetaConfig sees
            // main plus meta A rows. checkMetaConfig runs only for an existing center that is not
            // yet synchronized. Meta B and archive rows are added afterwards. Any exception's
            // message becomes a tip and aborts the save.
            List<DataBase> dbList = MCDataCenterDbPlugin.getSaveDBList(this.getView(), MAIN_LIST);
            DbSourceService.checkMustConfig(dbList);

            // 保存元数据库
            dbList.addAll(MCDataCenterDbPlugin.getSaveDBList(this.getView(), META_A_LIST));

            // 已经完成开发同步，不再进行元数据库依赖配置
            Object id = this.getModel().getValue("centerid");
            if (Objects.nonNull(id) && !DataCenterService.hasSynchronized((Long)id)) {
                DbSourceService.checkMetaConfig(dbList);
            }

            dbList.addAll(MCDataCenterDbPlugin.getSaveDBList(this.getView(), META_B_LIST));

            // 获取归档数据库
            dbList.addAll(MCDataCenterDbPlugin.getArchiveDbList(this.getView()));
            dataCenter.setDataBaseList(dbList);

        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        // 保存 ES 日志库
        DynamicObjectCollection eslogs = (DynamicObjectCollection)this.getModel().getValue(ES_BASEDATA_LIST);
        if (eslogs.size() >= 13) {
            this.getView().showTipNotification("已超出最大可关联ES日志数量，最多可关联12个ES日志");
            return;
        }

        // Linked ids are joined with commas and the trailing comma removed; ids 11 and 22 give
        // "11,22". No rows give "".
        StringBuilder eslogids = new StringBuilder();
        if (!eslogs.isEmpty()) {
            for (DynamicObject eslogid : eslogs) {
                eslogids.append(eslogid.get("fbasedataid_id")).append(',');
            }
            dataCenter.setEsLogIds(org.apache.commons.lang3.StringUtils.removeEnd(eslogids.toString(), ","));
        } else {
            dataCenter.setEsLogIds("");
        }
        // Cast and unboxed directly, so the checkbox is expected to hold a Boolean here.
        boolean isEslogEnable = (Boolean)this.getModel().getValue(ENABLE_ESLOG);
        dataCenter.setEsLogEnable(isEslogEnable);

        // Only one OLAP id is stored, as text. setDataCenterValue reads back the first
        // comma-separated entry.
        DynamicObject olap = (DynamicObject)this.getModel().getValue(OLAP_LIST);
        if (Objects.nonNull(olap)) {
            dataCenter.setOlapIds(String.valueOf(olap.getLong("id")));
        }

        // 0 stands for "no budget OLAP" and "no ES cluster"; setDataCenterValue skips the OLAP
        // budget when it reads 0.
        DynamicObject olapBudget = (DynamicObject)this.getModel().getValue(OLAP_BUDGET);
        if (Objects.nonNull(olapBudget)) {
            dataCenter.setOlapBudget(olapBudget.getLong("id"));
        } else {
            dataCenter.setOlapBudget(0L);
        }

        dataCenter.setEsLogArchiveInfo((String)this.getModel().getValue(BUTTON_ES_ARCHIVE));

        DynamicObject esCluster = (DynamicObject)this.getModel().getValue(ES_CLUSTER);
        if (Objects.nonNull(esCluster)) {
            dataCenter.setEsCluster(esCluster.getLong("id"));
        } else {
            dataCenter.setEsCluster(0L);
        }

        // Evaluated before the save transaction; its result decides after the commit whether to
        // ask for a resync.
        boolean changedSys = MCDataCenterDbPlugin.checkChangedSys(dataCenter);

        String tenantId = (String)this.getModel().getValue(TENANT_ID);
        // The data center and its archive data are saved in their own new transaction. Any
        // exception marks it for rollback, so neither part is kept; an error is shown and the
        // method returns before the OLAP sync. centerid is written back so that _syncOlapData and
        // the confirm handlers read the saved id.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DataCenterService.saveDataCenter(dataCenter, Long.parseLong(tenantId));
                this.getModel().setValue("centerid", dataCenter.getCenterId());
                Tools.addLog("mc_datacenter_entity", "保存",
                        "保存数据中心[" + dataCenter.getDcName() + "]" + "成功");

                MCDataCenterDbPlugin.saveArchiveData(this.getView(), dataCenter.getCenterId());
            } catch (Exception e1) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
                h.markRollback();
                this.getView().showErrMessage("保存数据中心错误： ", e1.getMessage());
                Tools.addLog("mc_datacenter_entity", "保存",
                        "保存数据中心[" + dataCenter.getDcName() + "]" + "失败");
                return;
            }
        }

        // Runs after the commit. Failures inside are only logged, so a failed OLAP push never
        // undoes the save.
        syncOlapData();
        syncOlapBudgetData();

        // Only one follow-up happens. A data center that was never synchronized always opens the
        // synchronization form. Otherwise a system-database change asks first, then an admin phone
        // change. Only if neither applies does the form report success and close.
        if (!dataCenter.isHasSynchronize()) {
            this.getView().showForm(SyncDataCenterUpdater.getShowParameter(EXE_SYNCHRONIZATION, dataCenter, this));
            return;
        }

        // 若有必要则提示同步
        if (changedSys) {
            this.getView().showConfirm("系统库实例已变更，是否需要重新同步？", MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(EXE_SYNCHRONIZATION, this));
            return;
        }
        
        if (sync4AdminPhone) {
            this.getView().showConfirm("管理员电话已修改，是否需要重新同步？", MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(EXE_ONLY_ADMIN_PHONE, this));
            return;
        }

        this.showSuccessAndClose();
    }

    /**
     * Pushes the main OLAP settings with type "cm".
     */
    private void syncOlapData() {
        DynamicObject olap = (DynamicObject)this.getModel().getValue(OLAP_LIST);
        _syncOlapData(olap, "cm");
    }

    /**
     * Does nothing when no OLAP is selected. Otherwise it sends address, port, user name, the
     * decrypted password and the current user id. The tenant alias and service URL are looked up
     * from the data center's id, and an access token is obtained first. "budget" calls
     * updateOlapBudget and "cm" calls updateOlap; any other type sends nothing. Errors are logged
     * only.
     */
    private void _syncOlapData(DynamicObject olap, String type) {
        if (Objects.nonNull(olap)) {
            Map<String, Object> data = new HashMap<>();
            data.put("serveraddress", olap.getString("ip"));
            data.put("port", olap.getString("port"));
            data.put("username", olap.getString("username"));
            data.put("password", Encrypters.decode(olap.getString("password")));
            data.put("userId", Long.parseLong(RequestContext.get().getUserId()));

            Long centerId = (Long)this.getModel().getValue("centerid");
            String tenantAlias = DataCenterService.getTenantNumByDCId(centerId);
            String mserviceUrl = UpgradeUtil.getMserviceUrl(DataCenterService.getCluster(centerId));
            try {
                String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, String.valueOf(centerId),
                    false);
                String resp = "";
                if ("budget".equals(type)) {
                    resp = MserviceApiUtil.updateOlapBudget(mserviceUrl, tenantAlias, accessToken,
                        JSONObject.toJSONString(data));
                } else if ("cm".equals(type)) {
                    resp =
                        MserviceApiUtil.updateOlap(mserviceUrl, tenantAlias, accessToken, JSONObject.toJSONString(data));
                }
                LOGGER.info(String.format("sync olap resp: %s", resp));
            } catch (Exception e) {
                LOGGER.error(String.format("sync olap data error: %s ", ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * Same push as syncOlapData, but for the budget OLAP field and with type "budget".
     */
    private void syncOlapBudgetData() {
        DynamicObject olap = (DynamicObject)this.getModel().getValue(OLAP_BUDGET);
        _syncOlapData(olap, "budget");
    }

    /**
     * Returns an empty company when Yzj is unused. Otherwise it copies the fields of the chosen
     * panel: register copies name, eid, key file and URL; share copies companynameb; new copies
     * companynamec and account. Each field is copied only when it is non-null.
     */
    private YzjCompany getYZJCompany() {
        YzjCompany company = new YzjCompany();
        // 启用云之家时才保存数据
        if (isYUNZHIJPublic() || isYUNZHIJPrivate()) {
            String choiceValue = getChoiceValue();
            if (RADIO_REGISTER.equals(choiceValue)) {
                Object companyName = this.getModel().getValue("companyname");
                if (companyName != null) {
                    company.setCompanyName(trimString(companyName));
                }
                Object eid = this.getModel().getValue("eid");
                if (eid != null) {
                    company.setEid(trimString(eid));
                }
                Object keyFile = this.getModel().getValue("keyfile");
                if (keyFile != null) {
                    company.setKeyFile(trimString(keyFile));
                }
                Object yzjUrl = this.getModel().getValue("yzjurl");
                if (yzjUrl != null) {
                    company.setYzjurl(trimString(yzjUrl));
                }
            }

            if (RADIO_SHARE.equals(choiceValue)) {
                Object companyName = this.getModel().getValue("companynameb");
                if (companyName != null) {
                    company.setCompanyName(trimString(companyName));
                }
            }

            // 新建工作组信息

            if (RADIO_NEW.equals(choiceValue)) {
                Object companyName = this.getModel().getValue("companynamec");
                if (companyName != null) {
                    company.setCompanyName(trimString(companyName));
                }
                Object yzjaccount = this.getModel().getValue("yzjaccount");
                if (yzjaccount != null) {
                    company.setYzjAccount(trimString(yzjaccount));
                }
            }

        }
        return company;
    }

    // 访客用户需隐藏的控件
    private static final String[] UNBTS =
        {"btnok", "createdb", "isdefault", "isdtsenable", "yunzhijiagroup", "choicegroup", "uploadbtn", "issynchorized", "logintype"};

    @Override
    public void afterBindData(EventObject e) {
        if(UserUtils.isGuestUser()){
            getView().setVisible(Boolean.FALSE, UNBTS);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a "tenantId" show parameter the form is not set up at all: no tenant value, no
        // status or visibility changes.
        FormShowParameter fsp = getView().getFormShowParameter();
        Object tenantId = fsp.getCustomParams().get("tenantId");
        if (Objects.isNull(tenantId)) {
            getView().showTipNotification("没租户信息，非法操作。");
            return;
        }
        this.getModel().setValue(TENANT_ID, tenantId);
        boolean dcEnable = false;
        Object dcId = fsp.getCustomParams().get("dcId");
        // With "dcId" the stored data center is loaded into the model, and its synchronized flag
        // is kept in the page cache under "hasynchronized".
        if (Objects.nonNull(dcId)) {
            DataCenter dc = DataCenterService.getDataCenterById(Long.parseLong(dcId.toString()));
            if (Objects.nonNull(dc)) {
                dcEnable = dc.isEnable();
                setDataCenterValue(dc);
                this.getPageCache().put("hasynchronized", String.valueOf(dc.isHasSynchronize()));
            }
        }
        // Editing requires the tenant-modify permission and a data center that is not enabled.
        // Otherwise the form opens in view status with OK and create-db disabled.
        boolean editable = PermissionServiceHelper.tenantModify() && !dcEnable;
        getView().setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        getView().setEnable(editable, BUTTONS);
        this.displayYZJInfo();
        this.displayLoginTypeCombo();
    }

    private void setDataCenterValue(DataCenter dataCenter) {
        if (dataCenter == null) {
            return;
        }
        
        // The stored login codes pick the Yzj group: a list containing "0" selects public ("2"),
        // else one containing "1" selects private ("3"), else unused ("1"). Public wins when both
        // codes are present.
        String loginTypeString = dataCenter.getLoginType();
        if (StringUtils.isNotEmpty(loginTypeString)) {
            this.getModel().setValue(DATA_CENTER_LOGIN_TYPE, loginTypeString);
            List<String> loginTypeList = CommonUtils.getSplitArray(loginTypeString);
            if (loginTypeList.contains(LOGIN_TYPE_PUBLIC)) {
                this.getModel().setValue(YUNZHIJIA_GOURP, "2");
            } else if (loginTypeList.contains(LOGIN_TYPE_PRIVATE)) {
                this.getModel().setValue(YUNZHIJIA_GOURP, "3");
            } else {
                this.getModel().setValue(YUNZHIJIA_GOURP, "1");
            }
        }
        
        this.getModel().setValue("centerid", dataCenter.getCenterId());
        this.getModel().setValue("code", dataCenter.getCode());
        this.getModel().setValue("dbcentername", dataCenter.getDcName());
        this.getModel().setValue("adminphone", dataCenter.getAdminPhone());
        if (dataCenter.getAdminEmail() != null) {
            this.getModel().setValue("adminemail", dataCenter.getAdminEmail());
        }
        if (dataCenter.getUserPhone() != null) {
            this.getModel().setValue("userphone", dataCenter.getUserPhone());
        }
        if (dataCenter.getOutSystemFlag() != null) {
            this.getModel().setValue("outsystemflag", dataCenter.getOutSystemFlag());
        }
        if (dataCenter.getVersion() != null) {
            this.getModel().setValue("version", dataCenter.getVersion());
        }

        if (StringUtils.isNotEmpty(dataCenter.getSsoPlugin())) {
            this.getModel().setValue("ssoplugin", dataCenter.getSsoPlugin());
        }

        this.getModel().setValue(IS_DEFAULT, dataCenter.isDefault());
        this.getModel().setValue(ENABLE_READONLY, dataCenter.isDbReadOnly());
        this.getModel().setValue("isdtsenable", dataCenter.isDtsEnable());
        this.getModel().setValue("issynchorized", dataCenter.isSynchronize());
        this.getModel().setValue(DATA_CENTER_DOMAIN, dataCenter.getDcDomain());
        // Stored ES log ids are a comma-separated string; the split array is handed to the
        // multi-select field as is.
        if (StringUtils.isNotEmpty(dataCenter.getEsLogIds())) {
            this.getModel().setValue(ES_BASEDATA_LIST, dataCenter.getEsLogIds().split(","));
        }
        this.getModel().setValue(ES_CLUSTER, dataCenter.getEsCluster());
        this.getModel().setValue(ENABLE_ESLOG, dataCenter.isEsLogEnable());
        // Only the first id of the stored OLAP list is shown, parsed as a long, so a non-numeric
        // first entry throws here.
        if (StringUtils.isNotEmpty(dataCenter.getOlapIds())) {
            String olapIds = dataCenter.getOlapIds();
            String[] split = olapIds.split(",");
            this.getModel().setValue(OLAP_LIST, Long.parseLong(split[0]));
        }
        if (dataCenter.getOlapBudget() != 0L) {
            this.getModel().setValue(OLAP_BUDGET, dataCenter.getOlapBudget());
        }
        this.getModel().setValue(BUTTON_ES_ARCHIVE, dataCenter.getEsLogArchiveInfo());

        YzjCompany company = dataCenter.getYzjCompany();
        if (company != null) {
            setYzjCompanyValue(company);
        }
    }

    /**
     * Infers the choice from which fields are filled, in priority order. A non-empty key file
     * means register. Otherwise a Yzj account means new. Anything else is treated as share.
     */
    private void setYzjCompanyValue(YzjCompany company) {
        if (StringUtils.isNotEmpty(company.getKeyFile())) {
            // 是注册信息
            this.getModel().setValue(CHOICE_GROUP, RADIO_REGISTER);
            this.getModel().setValue("companyname", company.getCompanyName());
            if (company.getEid() != null) {
                this.getModel().setValue("eid", company.getEid());
            }
            this.getModel().setValue("keyfile", company.getKeyFile());
            this.getModel().setValue("yzjurl", company.getYzjurl());
        } else if (StringUtils.isNotEmpty(company.getYzjAccount())) {
            // 是新建工作组信息
            this.getModel().setValue(CHOICE_GROUP, RADIO_NEW);
            this.getModel().setValue("yzjaccount", company.getYzjAccount());
            this.getModel().setValue("companynamec", company.getCompanyName());
        } else {
            // 是共享信息
            this.getModel().setValue(CHOICE_GROUP, RADIO_SHARE);
            this.getModel().setValue("companynameb", company.getCompanyName());
        }
    }

    /**
     * Rebuilds both the combo items and the selected codes from the Yzj group. The public item
     * appears only for group "2" and the private item only for group "3", and their codes are
     * added or removed to match. Self and SSO items always appear, and self is always selected.
     * Example: group "2" with ",1,3," gives [1,3] → add 0 → remove 1 → add 2, yielding ",0,2,3,".
     */
    private void displayLoginTypeCombo() {
        List<String> typeValueList = getTypeValueList();

        List<ComboItem> typeList = new ArrayList<>();
        String yzjValue = getYzjGroupValue();
        if (RADIO_PUBLIC.equals(yzjValue)) {
            ComboItem ci = new ComboItem();
            ci.setValue(LOGIN_TYPE_PUBLIC);
            ci.setItemVisible(true);
            ci.setCaption(new LocaleString(LOGIN_TYPE_PUBLIC_NAME));
            typeList.add(ci);
            addLoginTypeValue(typeValueList, LOGIN_TYPE_PUBLIC);
        } else {
            typeValueList.remove(LOGIN_TYPE_PUBLIC);
        }

        if (RADIO_PRIVATE.equals(yzjValue)) {
            ComboItem ci = new ComboItem();
            ci.setValue(LOGIN_TYPE_PRIVATE);
            ci.setItemVisible(true);
            ci.setCaption(new LocaleString(LOGIN_TYPE_PRIVATE_NAME));
            typeList.add(ci);
            addLoginTypeValue(typeValueList, LOGIN_TYPE_PRIVATE);
        } else {
            typeValueList.remove(LOGIN_TYPE_PRIVATE);
        }

        ComboItem ci = new ComboItem();
        ci.setValue(LOGIN_TYPE_SELF);
        ci.setItemVisible(true);
        ci.setCaption(new LocaleString(LOGIN_TYPE_SELF_NAME));
        typeList.add(ci);
        addLoginTypeValue(typeValueList, LOGIN_TYPE_SELF);
        // Appends "2" a second time after addLoginTypeValue; getTypeValueByList puts the list into
        // a TreeSet, so the written value holds it only once.
        typeValueList.add(LOGIN_TYPE_SELF);

        ComboItem newCI = new ComboItem();
        newCI.setValue(LOGIN_TYPE_SSO);
        newCI.setItemVisible(true);
        newCI.setCaption(new LocaleString(LOGIN_TYPE_SSO_NAME));
        typeList.add(newCI);

        // Only the item list is replaced when the control exists; the field value is still
        // rewritten below either way.
        Control control = getView().getControl(DATA_CENTER_LOGIN_TYPE);
        if (control != null) {
            ComboEdit eControl = (ComboEdit)control;
            eControl.setComboItems(typeList);
        }
        
        this.dispalySSOPlugin(typeValueList);
        this.getModel().setValue(DATA_CENTER_LOGIN_TYPE, this.getTypeValueByList(typeValueList));
    }

    /**
     * @param typeValueList
     */
    private void dispalySSOPlugin(List<String> typeValueList) {
        if (typeValueList != null) {
            if (needSSO(typeValueList)) {
                this.getView().setVisible(Boolean.TRUE, DATA_CENTER_SSO_PLUGIN);
            } else {
                this.getView().setVisible(Boolean.FALSE, DATA_CENTER_SSO_PLUGIN);
            }
        }
    }

    /**
     * Splits the stored value on commas, trims each entry, and drops blanks and duplicates. For
     * example ",0,,2, 2" gives [0, 2]. A null field gives an empty list.
     */
    private List<String> getTypeValueList() {
        List<String> typeValueList = new ArrayList<>();
        Object loginType = this.getModel().getValue(DATA_CENTER_LOGIN_TYPE);
        if (loginType != null) {
            String loginTypeValue = trimString(loginType);
            String[] typeArray = loginTypeValue.split(",");
            for (String s : typeArray) {
                if (StringUtils.isNotEmpty(s.trim()) && !typeValueList.contains(s.trim())) {
                    typeValueList.add(s.trim());
                }
            }
        }
        return typeValueList;
    }
    
    /**
     * @param typeValueList
     * @return
     */
    private boolean needSSO(List<String> typeValueList) {
        boolean needSSO = false;
        if (typeValueList != null) {
            for (String typeValue : typeValueList) {
                if (LOGIN_TYPE_SSO.equals(typeValue)) {
                    needSSO = true;
                    break;
                }
            }
        }
        return needSSO;
    }

    /**
     * Sorts and de-duplicates, then frames each value with commas: [3,0,2] becomes ",0,2,3,". An
     * empty list gives "," and a null list gives "". The sorting is by string, which matches
     * numeric order for the single-character codes.
     */
    private Object getTypeValueByList(List<String> typeValueList) {
        // 数据排重并排序
        TreeSet<String> valueSet = null;
        if (typeValueList != null) {
            valueSet = new TreeSet<>(typeValueList);
        }

        StringBuilder sb = new StringBuilder();
        if (valueSet != null) {
            for (String value : valueSet) {
                sb.append(',').append(value);
            }
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * Appends the value only when it is absent, mutating the caller's list so later checks see it.
     */
    private void addLoginTypeValue(List<String> typeValueList, String value) {
        if (!typeValueList.contains(value)) {
            typeValueList.add(value);
        }
    }

    /**
     * 属性变化处理
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        switch (name) {
            // Either radio changing can switch panels and which login types are allowed, so both
            // are refreshed.
            case CHOICE_GROUP:
            case YUNZHIJIA_GOURP:
                this.displayYZJInfo();
                this.displayLoginTypeCombo();
                break;
            case DATA_CENTER_LOGIN_TYPE:
                // Keeps required codes selected. Self is always re-added, and public or private is
                // re-added to match the Yzj group. Each addition extends the same list, so with a
                // public group and a user value of ",3," the field becomes ",2,3," and then
                // ",0,2,3,". The SSO field visibility is computed first; it is unaffected because
                // these additions never add "3".
                List<String> typeValueList = getTypeValueList();
                this.dispalySSOPlugin(typeValueList);

                if (!isIncludeMode(LOGIN_TYPE_SELF, typeValueList)) {
                    this.getModel().beginInit();
                    addLoginTypeValue(typeValueList, LOGIN_TYPE_SELF);
                    this.getModel().setValue(DATA_CENTER_LOGIN_TYPE, this.getTypeValueByList(typeValueList));
                    this.getModel().endInit();
                }

                if (this.isYUNZHIJPublic()) {
                    if (!isIncludeMode(LOGIN_TYPE_PUBLIC, typeValueList)) {
                        this.getModel().beginInit();
                        addLoginTypeValue(typeValueList, LOGIN_TYPE_PUBLIC);
                        this.getModel().setValue(DATA_CENTER_LOGIN_TYPE, this.getTypeValueByList(typeValueList));
                        this.getModel().endInit();
                    }
                }

                if (this.isYUNZHIJPrivate()) {
                    if (!isIncludeMode(LOGIN_TYPE_PRIVATE, typeValueList)) {
                        this.getModel().beginInit();
                        addLoginTypeValue(typeValueList, LOGIN_TYPE_PRIVATE);
                        this.getModel().setValue(DATA_CENTER_LOGIN_TYPE, this.getTypeValueByList(typeValueList));
                        this.getModel().endInit();
                    }
                }

                break;
            case IS_DEFAULT: {
                // Only checking the box is acted on. If the tenant has no default data center yet,
                // nothing is asked. Otherwise a Yes/No confirm with callback id "isdefault" names
                // the current default, and declining unchecks the box.
                Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();
                if (newValue) {
                    String tenantId = (String)this.getModel().getValue(TENANT_ID);
                    DynamicObject dc = DataCenterService.getDefaultDataCenter(tenantId);
                    if (Objects.isNull(dc)) {
                        return;
                    }
                    String tips = String.format("当前租户默认数据中心：%s(%s)，是否切换？", dc.get("name"), dc.get("number"));
                    this.getView().showConfirm(tips, MessageBoxOptions.YesNo, new ConfirmCallBackListener(name));
                }
                break;
            }
            case ENABLE_READONLY: {
                // 只读库地址
                boolean enable = (Boolean)this.getModel().getValue(ENABLE_READONLY);
                this.getView().setVisible(enable, BUTTON_ADD_READDB, BUTTON_ADD_READDB_META);
                break;
            }
            case ENABLE_ESLOG: {
                // Skipped while isSetValue is set by a programmatic revert. Enabling without an ES
                // cluster shows a tip, raises the flag and unchecks the box again without a
                // confirm. Any other toggle asks for confirmation with callback id
                // "iseslogenable".
                Boolean enableEs = (Boolean)e.getChangeSet()[0].getNewValue();
                DynamicObject esObject = (DynamicObject)this.getModel().getValue(ES_CLUSTER);
                if (!isSetValue) {
                    if (enableEs && Objects.isNull(esObject)) {
                        this.getView().showTipNotification("启用ES存储日志未生效，请填写ES集群");
                        isSetValue = true;
                        this.getModel().setValue(ENABLE_ESLOG, false);
                        return;
                    }

                    this.getView().showConfirm("请谨慎启用/禁用ES存储日志！", "切换日志存储方式后，将导致新日志在新数据库中重新建表存储，历史日志无法自动完成迁移与合并。",
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(ENABLE_ESLOG, this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only for Yzj group "2"; an unset group counts as unused.
     */
    private boolean isYUNZHIJPublic() {
        boolean isYZJ = false;
        String yzjValue = getYzjGroupValue();
        if (RADIO_PUBLIC.equals(yzjValue)) {
            isYZJ = true;
        }
        return isYZJ;
    }

    /**
     * True only for Yzj group "3".
     */
    private boolean isYUNZHIJPrivate() {
        boolean isYZJ = false;
        String yzjValue = getYzjGroupValue();
        if (RADIO_PRIVATE.equals(yzjValue)) {
            isYZJ = true;
        }
        return isYZJ;
    }


    /**
     * Exact, case-sensitive match against already trimmed codes; a null list contains nothing.
     */
    private boolean isIncludeMode(String mode, List<String> typeValueList) {
        boolean isInclude = false;
        if (typeValueList != null) {
            for (String typeValue : typeValueList) {
                if (typeValue.equals(mode)) {
                    isInclude = true;
                    break;
                }
            }
        }
        return isInclude;
    }


    /**
     * 检查是否有多个元数据库
     * 
     * @return
     */
    private boolean hasMultiMeta() {
        // Returns false without a tenant id. For BG-deployed tenants the meta B grid is checked
        // together with the main grid, otherwise meta A. Rows whose ids include "sys.meta" are
        // counted, and two such rows, for example, make it true.
        String tenantId = (String)this.getModel().getValue(TENANT_ID);
        if (StringUtils.isEmpty(tenantId)) {
            return false;
        }
        boolean bgDeploy = BGUtils.isBGDeploy(Long.parseLong(tenantId));
        String metaEntry = bgDeploy ? META_B_LIST : META_A_LIST;

        List<DataBase> dbs = MCDataCenterDbPlugin.getDataBases(this.getView(), MAIN_LIST, metaEntry);
        if (dbs.isEmpty()) {
            return false;
        }
        List<DataBase> metaDbs = new ArrayList<>(dbs.size());
        for (DataBase db : dbs) {
            List<String> ids = db.getIds();
            if (Objects.isNull(ids) || !ids.contains("sys.meta")) {
                continue;
            }
            metaDbs.add(db);
        }
        return metaDbs.size() > 1;
    }


    /**
     * Reads both radios and refreshes panel visibility; it also writes both radio values back to
     * the model.
     */
    private void displayYZJInfo() {
        String yzjValue = getYzjGroupValue();
        String choiceValue = getChoiceValue();
        displayFexPanelByYzjSetting(yzjValue, choiceValue);
    }

    /**
     * @param yzjValue
     * @param choiceValue
     */
    private void displayFexPanelByYzjSetting(String yzjValue, String choiceValue) {
        // Unused hides every Yzj panel and the synchronize flag. Public shows the panel of the
        // current choice. Private has no "new" panel, so a "new" choice is turned into share
        // before showing panels. The choice is then written back so the radio matches what is
        // displayed.
        if (RADIO_NOUSE.equals(yzjValue)) {
            this.getView().setVisible(Boolean.FALSE, PANEL_NEW);
            this.getView().setVisible(Boolean.FALSE, PANEL_REGISTER);
            this.getView().setVisible(Boolean.FALSE, PANEL_SHARE);
            this.getView().setVisible(Boolean.FALSE, PANEL_YZJ_CHOICE);
            this.getView().setVisible(Boolean.FALSE, RADIO_BUTTON_NEW);
            this.getView().setVisible(Boolean.FALSE, "issynchorized");
        } else if (RADIO_PUBLIC.equals(yzjValue)) {
            if (RADIO_REGISTER.equals(choiceValue)) {
                this.getView().setVisible(Boolean.FALSE, PANEL_NEW);
                this.getView().setVisible(Boolean.TRUE, PANEL_REGISTER);
                this.getView().setVisible(Boolean.FALSE, PANEL_SHARE);
            }
            if (RADIO_SHARE.equals(choiceValue)) {
                this.getView().setVisible(Boolean.FALSE, PANEL_NEW);
                this.getView().setVisible(Boolean.FALSE, PANEL_REGISTER);
                this.getView().setVisible(Boolean.TRUE, PANEL_SHARE);
            }
            if (RADIO_NEW.equals(choiceValue)) {
                this.getView().setVisible(Boolean.TRUE, PANEL_NEW);
                this.getView().setVisible(Boolean.FALSE, PANEL_REGISTER);
                this.getView().setVisible(Boolean.FALSE, PANEL_SHARE);
            }
            this.getView().setVisible(Boolean.TRUE, PANEL_YZJ_CHOICE);
            this.getView().setVisible(Boolean.TRUE, RADIO_BUTTON_NEW);
            this.getModel().setValue(CHOICE_GROUP, choiceValue);

            this.getView().setVisible(Boolean.TRUE, "issynchorized");
        } else if (RADIO_PRIVATE.equals(yzjValue)) {
            Object cObject = this.getModel().getValue(CHOICE_GROUP);
            if (cObject != null) {
                String cValue = trimString(cObject);
                if (RADIO_NEW.equals(cValue)) {
                    choiceValue = RADIO_SHARE;
                }
            }

            if (RADIO_REGISTER.equals(choiceValue)) {
                this.getView().setVisible(Boolean.TRUE, PANEL_REGISTER);
                this.getView().setVisible(Boolean.FALSE, PANEL_SHARE);
            }

            if (RADIO_SHARE.equals(choiceValue)) {
                this.getView().setVisible(Boolean.FALSE, PANEL_REGISTER);
                this.getView().setVisible(Boolean.TRUE, PANEL_SHARE);
            }

            this.getView().setVisible(Boolean.TRUE, PANEL_YZJ_CHOICE);
            this.getView().setVisible(Boolean.FALSE, PANEL_NEW);
            this.getView().setVisible(Boolean.FALSE, RADIO_BUTTON_NEW);
            this.getModel().setValue(CHOICE_GROUP, choiceValue);

            this.getView().setVisible(Boolean.TRUE, "issynchorized");
        }

        this.getModel().setValue(YUNZHIJIA_GOURP, yzjValue);
    }

    /**
     * Defaults to register ("2") when the choice radio has no value.
     */
    private String getChoiceValue() {
        String returnValue = RADIO_REGISTER;
        Object value = this.getModel().getValue(CHOICE_GROUP);
        if (value != null) {
            returnValue = trimString(value);
        }
        return returnValue;
    }

    /**
     * Defaults to unused ("1") when the Yzj group radio has no value.
     */
    private String getYzjGroupValue() {
        String returnValue = RADIO_NOUSE;
        Object value = this.getModel().getValue(YUNZHIJIA_GOURP);
        if (value != null) {
            returnValue = trimString(value);
        }
        return returnValue;
    }

    /**
     * 获取DataCenter对象
     * 
     * @param centerId 对象ID
     * @return 返回成功获取的DataCenter对象
     */
    private DataCenter getDataCenter(Long centerId) {
        DataCenter dataCenter = DataCenterService.getDataCenterById(centerId);
        if (Objects.isNull(dataCenter)) {
            dataCenter = new DataCenter();
        }
        return dataCenter;
    }

    private void createDB() {

        // The same multi-meta rule as saving applies before any database is built.
        if (hasMultiMeta()) {
            this.getView().showTipNotification("分库中存在多个元数据库，请检查分库信息。");
            return;
        }

        try {
            List<DataBase> dataBaseList = MCDataCenterDbPlugin.getSaveDBList(this.getView());

            // 过滤新建分库
            List<DataBase> execDbList = new ArrayList<>(dataBaseList.size());

            Set<String> unsupportedTypes = new HashSet<>();
            // Only rows not yet built are targeted. Each target's database type must support
            // creation; unsupported type names are collected once each and reported together.
            for (DataBase dataBase : dataBaseList) {
                if (dataBase.isExist()) {
                    continue;
                }
                execDbList.add(dataBase);
                MCDBType mcdbType = DbConnectionService.getMCDBType(dataBase.getDbId());
                if (!mcdbType.isSupportedCreate()) {
                    unsupportedTypes.add(mcdbType.getDbName());
                }
            }

            if (!unsupportedTypes.isEmpty()) {
                throw new Exception(String.format("暂不支持[%s]数据库进行建库操作。", String.join(",", unsupportedTypes)));
            }

            // Both checks throw into the catch below, so the user only sees a tip and no confirm
            // opens.
            if (execDbList.isEmpty()) {
                throw new Exception("所有分库已新建，无需重复操作。");
            }

            List<String> execDbNames =
                execDbList.stream().map(DataBase::getDbName).collect(Collectors.toList());

            // At most two names are listed, then "..." follows; [a, b, c] shows "a,b...". The
            // confirm resumes in confirmCallBack under the create-db id.
            String names;
            if (execDbNames.size() <= 2) {
                names = String.join(",", execDbNames);
            } else {
                names = String.join(",", execDbNames.get(0), execDbNames.get(1)) + "...";
            }
            this.getView().showConfirm(String.format("数据库[%s]将会被新建！", names), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(BUTTON_CREATE_DB, this));
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }
}
