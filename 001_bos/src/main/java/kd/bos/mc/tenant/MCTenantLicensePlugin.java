/*
 * Manages a tenant's licenses on a form. It shows the current licenses as a card entry with a
 * detail bill list, and a temporary-license list for users with dev-ops rights. Toolbar operations
 * go through afterDoOperation to import a license file, fetch licenses online, restore one from
 * history, add temporary licenses after a login dialog, or clear licenses after a confirmation.
 * Results come back through upload, closedCallBack and confirmCallBack. The page cache keys
 * "licid", "licrow" and "currentContents" carry the selected card's license id and row, and parsed
 * upload contents that await confirmation, from one event to the next. Each successful change
 * refreshes the lists through loadLicenseData or loadTempLicenseData, whose custom data providers
 * rebuild the card entry and narrow the detail list to the selected license.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSONArray;
import com.kd.tenant.license.License;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.field.events.ListExpandListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.license.LicenseUpdater;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.CacheMCData;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.upload.UploadOption;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Form plugin that also listens for uploads on the hidden button and for row clicks on the license
 * card entry.
 */
public class MCTenantLicensePlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener {

    /**
     * Key of the hidden upload control, also used as the callback id of the upload dialog and of
     * the "products not expired" confirmation, so upload and confirmCallBack can both branch on
     * it.
     */
    private static final String BUTTON_HIDDEN = "buttonhidden";
    private static final String BUTTON_LICENCE_IMPORT = "licenceimport";
    private static final String BUTTON_LICENCE_ONLINE = "licenceupload";
    private static final String BUTTON_BAR_DELLIC = "dellic";
    private static final String BUTTON_BAR_DEL_TMP_LIC = "deltmplic";
    private static final String BUTTON_BAR_ADDLIC = "addlic";
    private static final String BUTTON_BAR_HISLIC = "hislic";
    private static final String BUTTON_ENTRY_ADD = "addlicentry";

    private static final String LICENSE_BILL_LIST = "billlistap";
    private static final String LICENSE_TEMP_BILL_LIST = "templic";
    private static final String LICENSE_ENTRY = "licenseentry";
    private static final String LICENSE_PROD_NAME = "licprodname";
    private static final String LICENSE_PROD_SN = "licprodsn";
    private static final String LICENSE_PROD_TIME = "licprodtime";
    private static final String LICENSE_PROD_TYPE = "licprodtype";
    private static final String LICENSE_PROD_VERSION = "licprodversion";
    private static final String LICENSE_ID = "licid";
    private static final String LICENSE_ROW = "licrow";

    /**
     * Toolbar buttons shown only to non-guest users in afterBindData.
     */
    private static final String[] BUTTONS = {BUTTON_LICENCE_ONLINE, BUTTON_LICENCE_IMPORT, BUTTON_BAR_DELLIC, BUTTON_BAR_HISLIC, BUTTON_BAR_ADDLIC, BUTTON_BAR_DEL_TMP_LIC};

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCTenantLicensePlugin.class);

    @Override
    public void initialize() {
        // Each list gets a provider listener keyed by its own control key, which
        // LicenseCreateListDataProvider uses to pick the matching provider; the temporary list is
        // wired only when the user has dev-ops rights.
        BillList list = (BillList) this.getControl(LICENSE_BILL_LIST);
        list.addCreateListDataProviderListener(new LicenseCreateListDataProvider(list.getKey()));
        list.addListExpandListener(new LicenseListExpandListener());
        if (TmpLicenseUtils.hasDevOpsRight()) {
            BillList tempList = (BillList) this.getControl(LICENSE_TEMP_BILL_LIST);
            tempList.addCreateListDataProviderListener(new LicenseCreateListDataProvider(tempList.getKey()));
            tempList.addListExpandListener(new LicenseListExpandListener());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the add-entry button gets a click listener, so click receives events from that
        // button alone.
        addClickListeners(BUTTON_ENTRY_ADD);

        ((Button) this.getControl(BUTTON_HIDDEN)).addUploadListener(this);
        EntryGrid licEntry = (EntryGrid) this.getControl(LICENSE_ENTRY);
        // The card entry may be absent from the form, so the row-click listener is added only when
        // the control exists.
        if (Objects.nonNull(licEntry)) {
            licEntry.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Guests see none of the license toolbar buttons, and the upload button always stays
        // hidden because it only receives upload results.
        this.getView().setVisible(!UserUtils.isGuestUser(), BUTTONS);
        this.getView().setVisible(Boolean.FALSE, BUTTON_HIDDEN);
        // The temporary-license tab and the add-license button follow the same dev-ops right that
        // initialize checks.
        this.getView().setVisible(TmpLicenseUtils.hasDevOpsRight(), "tabpageap4", BUTTON_BAR_ADDLIC);

        // The license source field stays visible only when the tenant.type system property starts
        // with the PUBLIC tenant type value; if the property is not set, the empty default is
        // tested instead.
        String tenantType = System.getProperty("tenant.type", StringUtils.getEmpty());
        if (!tenantType.startsWith(TenantType.PUBLIC.getValue())) {
            this.getView().setVisible(Boolean.FALSE, "licensesource");
        }
    }

    @Override
    @SuppressWarnings({"squid:S3776", "squid:S131", "squid:S121"})
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // Clear operations pass their operation key as the confirmation callback id, so
        // confirmCallBack can tell current-license clearing from temporary-license clearing.
        switch (key) {
            case BUTTON_LICENCE_IMPORT:
                showImportLicenseForm();
                break;
            case BUTTON_LICENCE_ONLINE:
                updateLicense();
                break;
            case BUTTON_BAR_ADDLIC:
                // The dev-ops right is checked again here, not only through the button's
                // visibility, before the login dialog opens.
                if (TmpLicenseUtils.hasDevOpsRight()) {
                    showTempLicLoginForm();
                }
                break;
            case BUTTON_BAR_HISLIC:
                showHistoryLicForm();
                break;
            case BUTTON_BAR_DELLIC:
                this.getView().showConfirm("确认清除当前使用的许可？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
                break;
            case BUTTON_BAR_DEL_TMP_LIC:
                this.getView().showConfirm("确认清除临时许可？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        // Only clicks on the license card entry are handled.
        if (!LICENSE_ENTRY.equals(source.getKey())) {
            return;
        }

        // 单击分录行时触发
        int row = evt.getRow();
        long licId = (Long) this.getModel().getValue(LICENSE_ID, row);
        String licIdStr = String.valueOf(licId);
        // A click on the card that is already selected is ignored, which avoids refreshing the
        // list for no change.
        if (licIdStr.equals(getPageCache().get("licid"))) {
            return;
        }
        // The cached id and row tell LicenseListDataProvider which license to show; a non-forced
        // reload keeps this cache instead of rebuilding the card entry.
        getPageCache().put("licid", licIdStr);
        getPageCache().put("licrow", String.valueOf(row));
        this.loadLicenseData(false);
    }

    @Override
    public void click(EventObject evt) {
        // The permission check runs before the source check, so users without tenant-modify rights
        // get the tip and the update form never opens.
        if (!PermissionServiceHelper.tenantModify()) {
            this.getView().showTipNotification("当前账号无该租户操作权限");
            return;
        }

        Control source = (Control) evt.getSource();
        if (!BUTTON_ENTRY_ADD.equals(source.getKey())) {
            return;
        }

        this.showUpdateLicenseForm();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes cancels the pending action.
        if (MessageBoxResult.Yes != e.getResult()) {
            return;
        }
        switch (e.getCallBackId()) {
            case BUTTON_HIDDEN:
                // Resumes an import that was paused because some products were not yet expired;
                // the parsed contents were saved as JSON in the page cache by upload, and if that
                // entry is missing the user must import the file again.
                String currentContents = this.getPageCache().get("currentContents");
                if (StringUtils.isEmpty(currentContents)) {
                    this.getView().showTipNotification("页面缓存失效，请重新导入许可");
                    return;
                }
                upload(LicenseService.getContentsByCaches(currentContents));
                break;

            case BUTTON_BAR_DELLIC:
                // Clears every license linked to the tenant's signature, then forces a reload so
                // the cached selection and card state are dropped.
                String signature = (String) this.getModel().getValue("signature");
                LicenseService.disableAll(signature);
                this.getView().showSuccessNotification("清空许可成功。");
                String number = (String) this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", "清空许可", String.format("租户[%s]清空许可成功", number));
                this.loadLicenseData(true);
                break;
            case BUTTON_BAR_DEL_TMP_LIC:
                // Temporary licenses are cleared by tenant id, and only the temporary list is
                // refreshed.
                long id = (Long) this.getModel().getValue("id");
                TmpLicenseUtils.delete4Display(id);
                this.getView().showSuccessNotification("清空临时许可成功。");
                number = (String) this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", "清空许可", String.format("租户[%s]清空临时许可成功", number));
                this.loadTempLicenseData();
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        switch (e.getActionId()) {
            case BUTTON_ENTRY_ADD:
                // The update dialog returns true on success; null, false or any other value leaves
                // the page unchanged and writes no log.
                if (!Boolean.parseBoolean(String.valueOf(returnData))) {
                    return;
                }
                this.loadLicenseData(true);
                // 成功写审计日志
                String number = (String) this.getModel().getValue("billno");
                Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可成功。", number));
                this.getView().showSuccessNotification("更新许可成功");
                break;
            case LICENSE_TEMP_BILL_LIST:
                // The temporary-license form is refreshed on every close, whatever it returns.
                this.loadTempLicenseData();
                break;
            case BUTTON_BAR_ADDLIC:
                // The login dialog returns a map, and the temporary-license form opens only when
                // its "YZJ_Login" entry is present and true.
                if (returnData instanceof Map) {
                    Map<String, Object> para = (HashMap<String, Object>) e.getReturnData();
                    if (para.get("YZJ_Login") != null && (boolean) para.get("YZJ_Login")) {
                        this.showTempLicForm();
                    }
                }
                break;
            case BUTTON_BAR_HISLIC:
                // The history list is single-select, so only the first selected row is used, and
                // its primary key is the license file id passed to recover.
                if (!(returnData instanceof ListSelectedRowCollection)) {
                    return;
                }
                ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
                if (!data.isEmpty()) {
                    this.recover((String) data.get(0).getPrimaryKeyValue());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // 导入上传的许可文件，存在未到期产品时先确认
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only results from the hidden upload control are handled.
        if (!BUTTON_HIDDEN.equals(key)) {
            return;
        }

        Long tenantId = (Long) this.getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        String number = tenant.getBillNo();

        try {
            this.getView().showLoading(new LocaleString("正在导入..."));

            List<Map<String, Object>> contents = LicenseService.getContentsByFiles(evt.getUrls());
            // Products whose current licenses have not expired are collected first; if there are
            // any, the contents are cached and a confirmation is raised, and the import continues
            // in confirmCallBack under the BUTTON_HIDDEN id.
            List<String> validProducts = LicenseService.getValidProducts(tenant.getSignature(), contents);
            if (!validProducts.isEmpty()) {
                this.getPageCache().put("currentContents", JSONArray.toJSONString(contents));
                String msg = String.format("以下产品[%s]许可未到期，确定导入许可？", String.join("，", validProducts));
                this.getView().showConfirm("存在产品未到期，确定导入许可？", msg, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(key, this));
                // The early return still runs the finally block, so the loading mask is hidden
                // while the confirmation waits.
                return;
            }

            upload(contents);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_tenants", "导入许可", String.format("租户[%s]导入许可失败：%s", number, e.getMessage()));
            this.getView().showErrorNotification("导入失败：" + e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Shared import path used both for direct uploads and after the user confirms overwriting
     * unexpired products; it reads the tenant again from the form's id.
     */
    private void upload(List<Map<String, Object>> contents) {
        Long tenantId = (Long) this.getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        String number = tenant.getBillNo();

        try {
            this.getView().showLoading(new LocaleString("正在导入..."));

            LicenseService.updateLicense(contents, tenant);
            this.loadLicenseData(true);
            this.getView().showSuccessNotification("导入许可成功");
            Tools.addLog("mc_tenants", "导入许可", String.format("租户[%s]导入许可成功", number));
            // A license activation report is sent only for tenants that joined the improvement
            // program, and it runs on a thread pool with the request context only when the poster
            // reports it is available.
            if (tenant.isJoinImprovement()) {
                ArrayList<String> events = new ArrayList<>();
                events.add("license_active");
                List<Long> tenantIds = new ArrayList<>();
                tenantIds.add(tenant.getId());
                List<License> licenses = LicenseService.getLicenseByContents(contents);
                DataReportPoster dataReportPoster = new DataReportPoster(events, tenant.getCluster().getLong("id"), null, tenantIds, null, null, licenses);
                if (dataReportPoster.isAvailable()) {
                    ThreadPools.executeOnceIncludeRequestContext("DataReport", dataReportPoster);
                }
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_tenants", "导入许可", String.format("租户[%s]导入许可失败：%s", number, e.getMessage()));
            this.getView().showErrorNotification("导入失败：" + e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Restores a stored license file by wrapping its number and content as one "sn"/"content" map,
     * the same shape updateLicense receives from uploads.
     */
    private void recover(String licenseFileId) {
        Long tenantId = (Long) this.getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        String number = tenant.getBillNo();
        DynamicObject file = LicenseFileService.get4Recover(licenseFileId);

        Map<String, Object> content = new HashMap<>();
        content.put("sn", file.getString("number"));
        content.put("content", file.getString("content"));
        List<Map<String, Object>> contents = Collections.singletonList(content);

        try {
            this.getView().showLoading(new LocaleString("正在恢复..."));

            LicenseService.updateLicense(contents, tenant);
            this.loadLicenseData(true);
            this.getView().showSuccessNotification("恢复历史许可成功");
            Tools.addLog("mc_tenants", "历史许可", String.format("租户[%s]恢复历史许可成功", number));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_tenants", "历史许可", String.format("租户[%s]恢复历史许可失败：%s", number, e.getMessage()));
            this.getView().showErrorNotification("恢复历史许可失败：" + e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Public and ISV license sources are fetched for the whole tenant; other sources need a
     * selected license, and with no cached selection the manual update form opens instead.
     */
    private void updateLicense() {
        Long tenantId = (Long) this.getModel().getValue("id");
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);

        // The loading mask is shown before the try block, and the finally block hides it on every
        // path, including the early returns.
        this.getView().showLoading(new LocaleString("正在更新..."));
        try {
            LicenseSource ls = tenant.getLicenseSource();
            if (ls.isFromPublic() || ls.isFromIsv()) {
                List<Map<String, Object>> contents = LicenseService.getContentsByPublic(tenant);
                LicenseService.updateLicense(contents, tenant);
                this.loadLicenseData(true);
                this.getView().showSuccessNotification("更新许可成功");
                Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可成功。", tenant.getBillNo()));
                return;
            }

            String licenseId = this.getPageCache().get("licid");
            if (StringUtils.isEmpty(licenseId)) {
                this.showUpdateLicenseForm();
                return;
            }

            // The selected license's product number, CD key and product instance code are read
            // from its record and passed to the API fetch; after the update, a LicenseUpdater for
            // the tenant runs in the background.
            DynamicObject lic = LicenseService.get4Update(Long.parseLong(licenseId));
            String sn = lic.getString("productno");
            String cdKey = lic.getString("cdkey");
            String code = lic.getString("prodinstcode");
            List<Map<String, Object>> contents = LicenseService.getContentsByApi(tenant, sn, cdKey, code);
            LicenseService.updateLicense(contents, tenant);
            ThreadPools.executeOnceIncludeRequestContext("updateLicense4Cosmic", new LicenseUpdater(tenant.getId()));

            this.loadLicenseData(true);
            this.getView().showSuccessNotification("更新许可成功");
            Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可成功。", tenant.getBillNo()));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(String.format("更新许可失败：%s", e.getMessage()));
            Tools.addLog("mc_tenants", "更新许可", String.format("租户[%s]更新许可失败。", tenant.getBillNo()));
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Opens a single-file upload limited to .dat, .data and .lic files and kept in temporary
     * storage; the BUTTON_HIDDEN callback makes the result arrive in upload with that control as
     * its source.
     */
    private void showImportLicenseForm() {
        UploadOption uploadOption = new UploadOption();
        uploadOption.setMultiple(false);
        uploadOption.setTitle("上传许可文件");
        uploadOption.setSuffix(".dat, .data, .lic");
        uploadOption.setTempStorage(true);
        uploadOption.setUrl("attachment/upload.do?tempstorage=true");
        this.getView().showUpload(uploadOption, BUTTON_HIDDEN);
    }

    /**
     * Modal update form that receives the tenant id; closing it lands in closedCallBack under
     * BUTTON_ENTRY_ADD.
     */
    private void showUpdateLicenseForm() {
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mc_license_update");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(para);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Object tenantId = this.getModel().getValue("id");
        fsp.setCustomParam("tenantId", tenantId);
        fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ENTRY_ADD));
        this.getView().showForm(fsp);
    }

    private void showHistoryLicForm() {
        Object id = this.getModel().getValue("id");
        String softwareCode = (String) this.getModel().getValue("signature");

        // History list of this tenant's license files, single-select.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("t_mc_license_file_entity", true);
        lsp.setCaption("历史许可列表");

        // 过滤条件
        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tenantid", "=", id));
        // Files currently in use for the tenant's signature are left out, so only earlier files
        // are offered for restoring.
        filters.add(new QFilter("id", "not in", LicenseService.getFileIds(softwareCode)));
        lfp.setQFilters(filters);
        lsp.setListFilterParameter(lfp);
        lsp.setMultiSelect(false);

        // The close callback names the plugin class instead of passing this instance; the result
        // is handled in closedCallBack under BUTTON_BAR_HISLIC.
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BUTTON_BAR_HISLIC));
        this.getView().showForm(lsp);
    }

    /**
     * Modal login dialog that receives the tenant number; its returned map decides whether the
     * temporary-license form opens.
     */
    private void showTempLicLoginForm() {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("mc_temp_login_dialog");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        String number = (String) this.getModel().getValue("billno");
        lsp.setCustomParam("temp_login_tenant", number);
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_BAR_ADDLIC));
        this.getView().showForm(lsp);

    }


    /**
     * Temporary-license form opened in a new main tab; its close callback refreshes the temporary
     * list.
     */
    private void showTempLicForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mc_temporary_newlic");
        parameter.setCustomParam("tenantId", this.getModel().getValue("id"));
        parameter.setCloseCallBack(new CloseCallBack(this, LICENSE_TEMP_BILL_LIST));
        this.getView().showForm(parameter);
    }


    /**
     * A forced reload drops the cached license id and the card entry state, so the next getData
     * call rebuilds the card entry from the database; a non-forced reload keeps the current
     * selection.
     */
    private void loadLicenseData(boolean force) {
        if (force) {
            getPageCache().remove("licid");
            CardEntry licEntry = (CardEntry) this.getControl(LICENSE_ENTRY);
            licEntry.clearEntryState();
        }

        BillList list = (BillList) this.getControl(LICENSE_BILL_LIST);
        list.refreshData();
        list.clearSelection();
    }

    private void loadTempLicenseData() {
        BillList tempList = (BillList) this.getControl(LICENSE_TEMP_BILL_LIST);
        tempList.refreshData();
        tempList.clearSelection();
    }

    /**
     * Rebuilds the card entry from the licenses linked to the tenant's signature; with no
     * signature the entry is left as it is.
     */
    private void loadLicenseEntryData() {
        String signature = (String) this.getModel().getValue("signature");
        if (StringUtils.isEmpty(signature)) {
            return;
        }

        DynamicObjectCollection licenses = LicenseService.getMcLicenses4Entry(signature);
        this.getModel().deleteEntryData(LICENSE_ENTRY);
        for (DynamicObject lic : licenses) {
            int row = this.getModel().createNewEntryRow(LICENSE_ENTRY);
            loadLicenseEntryData(lic, row);
        }
        // The rebuild is marked as unchanged so the form does not treat filled rows as user edits.
        this.getModel().setDataChanged(false);

        if (licenses.isEmpty()) {
            return;
        }
        CardEntry cardEntry = (CardEntry) this.getControl(LICENSE_ENTRY);
        int[] selectRows = cardEntry.getSelectRows();
        // The first card is selected only when no card is selected and at least one license
        // exists.
        if (selectRows.length == 0) {
            cardEntry.selectCard(0);
        }

    }

    /**
     * Fills one card row from a license record, with product name, serial number, type, version
     * and validity period.
     */
    private void loadLicenseEntryData(DynamicObject lic, int row) {
        this.getModel().setValue(LICENSE_ID, lic.getLong("id"), row);

        long tenantId = (Long) this.getModel().getValue("id");
        String softwareName = LicenseService.getSoftwareName(lic, tenantId);
        this.getModel().setValue(LICENSE_PROD_NAME, LicenseService.getProductName(softwareName), row);

        String sn = lic.getString("productno");
        this.getModel().setValue(LICENSE_PROD_SN, sn, row);

        // A purely numeric serial number marks a formal license, anything else a temporary one;
        // for example "12345" is formal and "T123" is temporary.
        String type = StringUtils.isNumeric(sn) ? "正式许可" : "临时许可";
        this.getModel().setValue(LICENSE_PROD_TYPE, type, row);

        String version = lic.getString("productversion");
        if (StringUtils.isNotEmpty(version)) {
            this.getModel().setValue(LICENSE_PROD_VERSION, "V" + version, row);
        }

        Object activeDate = lic.get("activedate");
        Object expDate = lic.get("expdate");
        if (Objects.nonNull(activeDate) && Objects.nonNull(expDate)) {
            String exp = DateUtils.getDate(((Timestamp) expDate).getTime(), "yyyy-MM-dd");
            // An expiry year of 2099 is shown as unlimited, so the period reads as the activation
            // date followed by "至 不限"; the period is set only when both dates exist.
            if ("2099".equals(exp.split("-")[0])) {
                exp = "不限";
            }
            String validTime = String.format("%s 至 %s", DateUtils.getDate(((Timestamp) activeDate).getTime(), "yyyy-MM-dd"), exp);
            this.getModel().setValue(LICENSE_PROD_TIME, validTime, row);
        }
    }

    /**
     * Chooses a data provider from the list control key given at registration: the main license
     * list gets LicenseListDataProvider, and any other key gets TempLicenseListDataProvider.
     */
    class LicenseCreateListDataProvider implements CreateListDataProviderListener {
        private String entity;

        LicenseCreateListDataProvider(String entity) {
            this.entity = entity;
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            ListDataProvider provider = LICENSE_BILL_LIST.equals(entity) ?
                    new LicenseListDataProvider() :
                    new TempLicenseListDataProvider();
            args.setListDataProvider(provider);
        }

    }

    /**
     * Detail list provider that shows only the license of the selected card and also triggers the
     * card entry rebuild when no selection is cached.
     */
    class LicenseListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String licId = MCTenantLicensePlugin.this.getPageCache().get("licid");
            // With no cached license id, the card entry is rebuilt and an empty page is returned,
            // so the detail list stays empty until a card is chosen.
            if (StringUtils.isEmpty(licId)) {
                MCTenantLicensePlugin.this.loadLicenseEntryData();
                return new DynamicObjectCollection(this.getEntityType(), null);
            }

            int count = MCTenantLicensePlugin.this.getModel().getEntryRowCount(LICENSE_ENTRY);
            if (count == 0) {
                return new DynamicObjectCollection(this.getEntityType(), null);
            }

            String currentRow = MCTenantLicensePlugin.this.getPageCache().get("licrow");
            // The cached row is clamped to the entry size; for example a cached row 3 with two
            // entry rows falls back to row 0, and the license id is then read from the entry row,
            // not from the cache.
            int row = StringUtils.isEmpty(currentRow) ? 0 : Integer.parseInt(currentRow);
            if (row >= count) {
                row = 0;
            }
            licId = String.valueOf(MCTenantLicensePlugin.this.getModel().getValue(LICENSE_ID, row));
            ((CardEntry) MCTenantLicensePlugin.this.getControl(LICENSE_ENTRY)).selectCard(row);
            List<QFilter> qFilters = this.getQFilters();
            for (QFilter qFilter : qFilters) {
                // List filter fields groupnumber and groupname are renamed to the group.number and
                // group.name paths the query expects; the same renaming is applied to the sort
                // expression below.
                if ("groupnumber".equals(qFilter.getProperty())) {
                    qFilter.__setProperty("group.number");
                }
                if ("groupname".equals(qFilter.getProperty())) {
                    qFilter.__setProperty("group.name");
                }
            }
            // The results are narrowed to the one selected license, and sorted by activation date
            // descending when the list gives no order.
            qFilters.add(new QFilter("id", "=", Long.parseLong(licId)));
            String orderBy = this.getOrderByExpr();
            if (StringUtils.isEmpty(orderBy)) {
                orderBy = "activedate desc";
            }
            orderBy = orderBy.replace("groupnumber", "group.number");
            orderBy = orderBy.replace("groupname", "group.name");
            DynamicObjectCollection mcLicenses = LicenseService.getMcLicense4Display(qFilters, orderBy, start, limit);
            int totalCount = LicenseService.getMcLicenseCount4Display(qFilters);

            for (DynamicObject lic : mcLicenses) {
                Date expDate = lic.getDate("expdate");
                String formatDate = DateUtils.formatDate(expDate, "yyyy-MM-dd HH:mm:ss");
                // Expiry dates are replaced by formatted strings; any date in year 2099 is shown
                // as unlimited instead.
                if ("2099".equals(formatDate.split("-")[0])) {
                    lic.set("expdate", "不限");
                    continue;
                }
                lic.set("expdate", formatDate);
            }
            this.getQueryResult().setBillDataCount(totalCount);
            this.getQueryResult().setDataCount(totalCount);
            this.getQueryResult().setCollection(mcLicenses);
            return mcLicenses;
        }
    }

    /**
     * Temporary-license provider that pages the tenant's temporary licenses straight from
     * TmpLicenseUtils.
     */
    class TempLicenseListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long tenantId = (Long) MCTenantLicensePlugin.this.getModel().getValue("id");
            // An id of 0 means no tenant is loaded, so an empty page is returned without querying.
            if (tenantId == 0) {
                return new DynamicObjectCollection(this.getEntityType(), null);
            }

            DynamicObjectCollection mcLicenses = TmpLicenseUtils.get4Display(tenantId, start, limit);
            int totalCount = TmpLicenseUtils.getCount4Display(tenantId);
            // Every temporary license shows the product name derived from the same fixed software
            // name.
            mcLicenses.forEach(lic -> lic.set("softwarename", LicenseService.getProductName("kingdee eas nextcloud V1.0")));

            this.getQueryResult().setBillDataCount(totalCount);
            this.getQueryResult().setDataCount(totalCount);
            this.getQueryResult().setCollection(mcLicenses);
            return mcLicenses;
        }
    }

    /**
     * Remembers which list entry and record were expanded by storing them under "mc_license" in
     * CacheMCData; an expand with no primary key is ignored.
     */
    static class LicenseListExpandListener implements ListExpandListener {

        @Override
        public void expandClick(ListExpandEvent listExpandEvent) {
            Object pkId = listExpandEvent.getPkId();
            if (Objects.isNull(pkId)) {
                return;
            }
            BillList list = (BillList) listExpandEvent.getSource();
            CacheMCData.setAttribute("mc_license", "currentEntityName", list.getEntryEntity());
            CacheMCData.setAttribute("mc_license", "currentDetailId", pkId.toString());
        }

    }
}
