/*
 * Drives the upgrade-choice form, which has four tabs: whole packages, precise (sep) patches,
 * emergency patches and language patches. When the form is created, the whole-package list is
 * filled from the "versions" show parameter, and the three patch grids are filled from release
 * lists read through PatchXmlUtil; after an upload, the plugin reloads all four lists. Static name
 * maps (model id to display name) and package maps (lowercased model id to KdpkgsV2) are
 * class-level state, shared by every instance and rebuilt on each load; grid selections are
 * resolved against them. Toolbar clicks are dispatched by the current tab: update checks
 * dependencies and then either opens the validation form or starts the upgrade, showdesc opens a
 * description dialog, and selectall toggles the grid selection. The validation form reports back
 * through closedCallBack.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upgrade.sep.SepVersionComparator;
import kd.bos.mc.upload.PatchUploader;
import kd.bos.mc.upload.PatchUploaderFactory;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.seppkg.Description;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.releasefile.Patch;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;

/**
 * One instance is registered as the listener for toolbar clicks, toolbar uploads and tab switches.
 * All toolbar actions read the current tab at click time, so the same buttons act on whichever
 * list is visible.
 */
public class UpgradeDeterminePlugin extends AbstractFormPlugin implements TabSelectListener, UploadListener {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeDeterminePlugin.class);
    private static final String BTN_UPDATE = "update";
    private static final String BTN_SHOW_DESC = "showdesc";
    private static final String BTN_SELECT_ALL = "selectall";
    /**
     * Card entry holding the whole-package rows; startUpgrade reads "path" and "products" from its
     * selected row on every tab, not only the whole-package tab.
     */
    private static final String NORMAL_PATCH_SELECT_ENTITY = "entryentity";
    private static final String WHOLE_PATCH_TAP = "tabpageap";
    private static final String SEP_PATCH_TAP = "sep_tab";
    private static final String EMERGENCY_PATCH_TAP = "eme_tab";
    private static final String SEP_LANG_PATCH_TAP = "lang_tab";
    private static final String SEP_ENTITY = "sep_entity";
    private static final String EME_ENTITY = "eme_entity";
    private static final String LANG_ENTITY = "lang_entity";
    /**
     * Markdown list item, filled by toMarkdownLine with the link text first and the URL second.
     */
    private static final String FMT_LINK = "- [%s](%s)";
    /**
     * Link target used by toMarkdownLine when a package has no description or its description URL
     * is empty.
     */
    private static final String DEFAULT_URL = MCProperties.get("vip.url");

    /**
     * Data center id mapped to that centre's current product versions; cleared and refilled by
     * initVersionModel before each dependency check, then handed to SepVersionComparator.
     */
    private Map<Long, Map<String, String>> versionModels;
    /**
     * Keys have the form "product#__name#__version" and values "nameCN_displayName"; TreeMap
     * ordering fixes the row order in the grids, because loadPatchInfo writes the keys in sorted
     * order. The init methods replace these maps rather than clear them.
     */
    private static TreeMap<String, String> sepModelIDNameCNMap = new TreeMap<>();
    private static TreeMap<String, String> emergencyModelIDNameCNMap = new TreeMap<>();
    private static TreeMap<String, String> sepLangModelIDNameCNMap = new TreeMap<>();

    /**
     * Filled only by addKdPkgV2 while genSepNameMap runs, keyed by lowercased model id; lookups
     * lowercase the grid's number column so they match regardless of case.
     */
    private static Map<String, KdpkgsV2> sepKdPkgV2Map = new ConcurrentHashMap<>();
    private static Map<String, KdpkgsV2> emeKdPkgV2Map = new ConcurrentHashMap<>();
    private static Map<String, KdpkgsV2> sepLangKdPkgV2Map = new ConcurrentHashMap<>();

    @Override
    public void registerListener(EventObject e) {
        // One toolbar serves as the source of both item clicks and file uploads, so itemClick and
        // upload both fire from it.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        toolbar.addUploadListener(this);
        addClickListeners(new String[]{NORMAL_PATCH_SELECT_ENTITY});
        Tab tabAp = (Tab) this.getView().getControl("tabap");
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryApplication = this.getView().getControl(NORMAL_PATCH_SELECT_ENTITY);
        entryApplication.selectRows(0, true);
        DynamicObjectCollection wholes = this.getModel().getEntryEntity(NORMAL_PATCH_SELECT_ENTITY);
        this.getView().setEnable(!wholes.isEmpty(), BTN_SHOW_DESC, BTN_UPDATE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //加载补丁信息
        loadNormalPatchInfo();
        loadSepPatchInfo(true);
        loadEmePatchInfo(true);
        loadLangPatchInfo(true);
        // selectAll has no branch for the whole-package tab, so the button is disabled here and
        // enabled again by tabSelected on the patch tabs.
        this.getView().setEnable(Boolean.FALSE, BTN_SELECT_ALL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String currentTab = getCurrentTab();
        switch (itemKey) {
            case BTN_UPDATE:
                // When advanced validation is configured for the environment, update skips the
                // local dependency check and routes through the validation form instead of
                // starting the upgrade directly.
                long clusterId = getEnvId();
                boolean validateBeforeUpgrade = AdvanceConfigHelper.validateBeforeUpgrade(clusterId);
                update(currentTab, clusterId, validateBeforeUpgrade);
                break;
            case BTN_SHOW_DESC:
                showDescription(currentTab);
                break;
            case BTN_SELECT_ALL:
                selectAll(currentTab);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (StringUtils.equals(e.getActionId(), "UpgradeValidate")) {
            Object returnData = e.getReturnData();
            if (returnData instanceof String) {
                String result = String.valueOf(returnData);
                switch (result) {
                    case "0":
                        getView().close();
                        break;
                    case "1":
                        getView().showErrorNotification("升级失败，详情请查看日志。");
                        break;
                    case "2":
                        getView().showErrorNotification("校验失败，详情请查看日志。");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Read for every tab, but used only by the whole-package branch.
        List<Map<String, Object>> allVersion = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("versions");
        switch (tabKey) {
            case SEP_LANG_PATCH_TAP:
                //语言包列表为空时，操作按钮灰化显示
                this.getView().setEnable(!sepLangModelIDNameCNMap.isEmpty(), BTN_UPDATE, BTN_SHOW_DESC, BTN_SELECT_ALL);
                break;
            case EMERGENCY_PATCH_TAP:
                this.getView().setEnable(!emergencyModelIDNameCNMap.isEmpty(), BTN_UPDATE, BTN_SHOW_DESC, BTN_SELECT_ALL);
                break;
            case SEP_PATCH_TAP:
                this.getView().setEnable(!sepModelIDNameCNMap.isEmpty(), BTN_UPDATE, BTN_SHOW_DESC, BTN_SELECT_ALL);
                break;
            case WHOLE_PATCH_TAP:
                // Decided from the original "versions" parameter, not from the rows, so after an
                // upload has reloaded the whole list these buttons still follow that parameter.
                if (CollectionUtils.isEmpty(allVersion)) {
                    this.getView().setEnable(Boolean.FALSE, BTN_SHOW_DESC, BTN_UPDATE);
                } else {
                    this.getView().setEnable(Boolean.TRUE, BTN_SHOW_DESC, BTN_UPDATE);
                }
                this.getView().setEnable(Boolean.FALSE, BTN_SELECT_ALL);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // The loading mask opened here is closed in upload's finally block, on success as well as
        // on failure.
        this.getView().showProgressLoading(new LocaleString("正在上传 ..."), 5);
    }

    @Override
    public void upload(UploadEvent e) {
        long clusterId = getEnvId();
        // Only the first uploaded URL is used; any further files in the same event are not
        // processed.
        String url = String.valueOf(e.getUrls()[0]);
        // try-with-resources closes the uploader before the catch or finally runs.
        try (PatchUploader patchUploader = PatchUploaderFactory.get(clusterId, url)) {
            patchUploader.upload(new PatchUploader.DefaultPatchUploadHook(this.getView()));
        } catch (Exception ex) {
            LOGGER.error("upload patch error.", ex);
            String description = UploadUtils.uploadExceptionAnalysis(ex);
            this.getView().showErrorNotification(description);
            // Cancelling the event and returning skips the reloads, so the lists keep their
            // contents from before the failed upload; the finally block still hides the mask.
            e.setCancel(true);
            return;
        } finally {
            this.getView().hideLoading();
        }
        // 加载补丁信息
        loadWholePatchInfo();
        loadSepPatchInfo(false);
        loadEmePatchInfo(false);
        loadLangPatchInfo(false);
    }

    /**
     * Replaces the emergency name map and, as a side effect of genSepNameMap, adds the matching
     * packages to emeKdPkgV2Map. If reading fails, the error is logged and the previous map
     * remains.
     */
    private void initEmeModelID() {
        try {
            SepReleaseList emerSepReleaseList = PatchXmlUtil.getEmerSepReleaseList();
            emergencyModelIDNameCNMap = genSepNameMap(emerSepReleaseList, "emergency");
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Same as initEmeModelID, but for the language release list and the "sepLang" root.
     */
    private void initSepLangModelID() {
        try {
            SepReleaseList langSepReleaseList = PatchXmlUtil.getLangSepReleaseList();
            sepLangModelIDNameCNMap = genSepNameMap(langSepReleaseList, "sepLang");
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Uses the empty root sign, so package paths begin directly at the "kingdee" directory.
     */
    private void initSepModelID() {
        try {
            SepReleaseList releaseList = PatchXmlUtil.getSepReleaseList();
            sepModelIDNameCNMap = genSepNameMap(releaseList, "");
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private void addKdPkgV2(String rootSign, String key, KdpkgsV2 kdpkgsV2) {
        // Lowercasing here pairs with the lowercase lookups in doVersionValid and toKdPkgV2List.
        // An existing entry under the same key is replaced.
        key = key.toLowerCase();
        switch (rootSign) {
            case "emergency":
                emeKdPkgV2Map.put(key, kdpkgsV2);
                break;
            case "sepLang":
                sepLangKdPkgV2Map.put(key, kdpkgsV2);
                break;
            case "":
            // Any root sign other than "emergency" or "sepLang" goes to the precise-patch map.
            default:
                sepKdPkgV2Map.put(key, kdpkgsV2);
                break;
        }
    }

    private void selectAll(String currTab) {
        switch (currTab) {
            case SEP_PATCH_TAP:
                doSelectAll(SEP_ENTITY);
                break;
            case EMERGENCY_PATCH_TAP:
                doSelectAll(EME_ENTITY);
                break;
            case SEP_LANG_PATCH_TAP:
                doSelectAll(LANG_ENTITY);
                break;
            default:
                break;
        }
    }

    private void doSelectAll(String entityName) {
        // Acts as a toggle: if the selected count equals the row count, the selection is cleared;
        // otherwise every row is selected. For example, with 3 rows and 2 selected, rows {0,1,2}
        // are selected; a second click with all 3 selected clears the selection.
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(entityName);
        if (entryEntities.isEmpty()) {
            return;
        }
        int size = entryEntities.size();
        EntryGrid entryGrid = this.getControl(entityName);
        int[] rows = entryGrid.getSelectRows();
        if (size == rows.length) {
            entryGrid.selectRows(new int[]{}, 0);
        } else {
            int[] indexes = new int[size];
            for (int i = 0; i < size; i++) {
                indexes[i] = i;
            }
            entryGrid.selectRows(indexes, 0);
        }
    }


    private void showDescription(String currentTab) {
        // On the patch tabs, an empty selection makes toKdPkgV2List return every package of that
        // tab, so the dialog then lists them all.
        switch (currentTab) {
            case WHOLE_PATCH_TAP:
                showPatchDescription();
                break;
            case SEP_PATCH_TAP:
                List<String> sepPatch = getSelectedSepPatch();
                sepShowDescription(toKdPkgV2List(sepPatch, sepKdPkgV2Map));
                break;
            case EMERGENCY_PATCH_TAP:
                List<String> emePatch = getSelectedEmePatch();
                sepShowDescription(toKdPkgV2List(emePatch, emeKdPkgV2Map));
                break;
            case SEP_LANG_PATCH_TAP:
                List<String> langPatch = getSelectedLangPatch();
                sepShowDescription(toKdPkgV2List(langPatch, sepLangKdPkgV2Map));
                break;
            default:
        }
    }

    private void sepShowDescription(List<KdpkgsV2> kdPkgV2s) {
        // Reached only when the tab's package map is empty as well, since an empty selection has
        // already been widened to all packages.
        if (CollectionUtils.isEmpty(kdPkgV2s)) {
            this.getView().showTipNotification("当前页签无可查看补丁。");
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        // The dialog receives prebuilt markdown, one link line per package, instead of the package
        // objects.
        fsp.setCustomParam("markdown", toMarkdownMsg(kdPkgV2s));
        fsp.setFormId("sep_description");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    private void showPatchDescription() {
        // Uses the first selected card row; its "desc" value was written by loadWholePatchInfo.
        int selectRow = getNormalPatchListSelectedRowIndex();
        String desc = (String) this.getView().getModel().getValue("desc", selectRow);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mc_patch_description");
        showParameter.setCustomParam("desc", desc);
        this.getView().showForm(showParameter);
    }

    private void openValidateForm(Map<String, Object> customParams) {
        // open form
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_validate");
        // A fresh random page id gives every opening its own page instance; the parent ids tie it
        // back to this page so the close callback returns here.
        parameter.setPageId(UUID.randomUUID().toString());
        parameter.setParentFormId("mc_update_choice");
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        // set callback
        parameter.setCloseCallBack(new CloseCallBack(this, "UpgradeValidate"));
        this.getView().showForm(parameter);
    }

    private void initVersionModel() {
        // Data centers come from the "datacenters" parameter, or from all enabled centres of the
        // environment when that parameter is empty.
        List<Long> dcIds = this.getSelectDCIdList();
        if (null == versionModels) {
            versionModels = new HashMap<>();
        }
        // Clearing before refilling drops versions of centres that are no longer selected.
        versionModels.clear();
        // 版本检查
        dcIds.forEach(id -> {
            Map<String, String> mapCurrVersions = VersionRecordService.getMapCurrVersions(id);
                versionModels.put(id, mapCurrVersions);
            });
        }

    private void update(String currentTab, long clusterId, boolean validateBeforeUpgrade) {
        // The whole-package tab always passes versionValid. A failed check has already shown its
        // message, so the method just returns.
        if (!validateBeforeUpgrade && !versionValid(currentTab)) {
            return;
        }
        String dcIdStr = getSelectedDCIds();
        JSONObject obj;
        try {
            obj = invokeUpgrade(clusterId, dcIdStr, currentTab, validateBeforeUpgrade);
            // null means nothing should be shown: no patch was selected, or the validation form
            // has taken over.
            if (Objects.isNull(obj)) {
                return;
            }
        } catch (KDException e) {
            // Only KDException is caught here; the error code's message is shown and no progress
            // view opens.
            this.getView().showErrorNotification(e.getErrorCode().getMessage());
            return;
        }
        JSONObject status = obj;
        // The returned JSON status is handed to the progress display for this cluster.
        UpgradeUtil.showUpgradeProgress(this, clusterId, status);
    }

    private void loadNormalPatchInfo() {
        this.getModel().deleteEntryData(NORMAL_PATCH_SELECT_ENTITY);
        // Each map must hold a Boolean "isDefault" and "needUpgrade", because both are unboxed and
        // a missing value would throw.
        List<Map<String, Object>> allVersion = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("versions");
        if (allVersion == null || allVersion.isEmpty()) {
            return;
        }
        int size = allVersion.size();
        this.getModel().batchCreateNewEntryRow(NORMAL_PATCH_SELECT_ENTITY, size);
        // Finds the first entry flagged default so it can be placed in row 0.
        int defaultIndex = -1;
        for (int i = 0; i < size; i++) {
            if ((boolean) allVersion.get(i).get("isDefault")) {
                defaultIndex = i;
                break;
            }
        }
        int index = 0;
        if (defaultIndex != -1) {
            loadWholePatchInfo(allVersion.get(defaultIndex), index);
            index++;
        }
        // The remaining entries keep their original order after the default. For example, versions
        // [A, B(default), C] become rows B, A, C.
        for (int i = 0; i < size; i++) {
            if (i == defaultIndex) {
                continue;
            }
            loadWholePatchInfo(allVersion.get(i), index);
            index++;
        }
    }
    // 重新加载全量补丁信息并刷新列表
    private void loadWholePatchInfo() {
        long envId = getEnvId();
        List<JSONObject> allPatchInfo = new ArrayList<>();
        try {
            // On failure the list stays empty, so the grid below is simply cleared.
            allPatchInfo = UpgradeUtil.getAllPatchInfo(envId);
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
        // beginInit/endInit batch the row writes, and updateView then pushes the rebuilt entry to
        // the client once.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(NORMAL_PATCH_SELECT_ENTITY);
        if (!allPatchInfo.isEmpty()) {
            int size = allPatchInfo.size();
            this.getModel().batchCreateNewEntryRow(NORMAL_PATCH_SELECT_ENTITY, size);
            // Same default-first ordering as loadNormalPatchInfo, applied to the server result.
            int defaultIndex = -1;
            for (int i = 0; i < size; i++) {
                if ((boolean) allPatchInfo.get(i).get("isDefault")) {
                    defaultIndex = i;
                    break;
                }
            }
            int index = 0;
            if (defaultIndex != -1) {
                loadWholePatchInfo(allPatchInfo.get(defaultIndex), index);
                index++;
            }
            for (int i = 0; i < size; i++) {
                if (i == defaultIndex) {
                    continue;
                }
                loadWholePatchInfo(allPatchInfo.get(i), index);
                index++;
            }
        }
        this.getModel().endInit();
        this.getView().updateView(NORMAL_PATCH_SELECT_ENTITY);
    }

    // 加载全量补丁信息
    private void loadWholePatchInfo(Map<String, Object> patch, int index) {
        String name = (String) patch.get("name");
        String isv = (String) patch.get("isv");
        String type = (String) patch.get("type");
        String desc = (String) patch.get("desc");
        String ver = (String) patch.get("ver");
        String path = (String) patch.get("path");
        String products = (String) patch.get("products");
        // A missing release time is shown as "unknown".
        String releaseTime = Optional.ofNullable((String) patch.get("releaseTime")).orElse("unknown");
        boolean needUpgrade = (boolean) patch.get("needUpgrade");
        // The status label joins the upgrade state and the version; for example, needUpgrade true
        // with ver "5.0" gives "可升级(5.0)".
        String status = (needUpgrade ? "可升级" : "无需升级") + '(' + ver + ')';
        this.getModel().setValue("name", name, index);
        this.getModel().setValue("isv", isv, index);
        this.getModel().setValue("type", type, index);
        this.getModel().setValue("status", status, index);
        this.getModel().setValue("releasetime", releaseTime, index);
        // "path" and "products" are hidden row values that startUpgrade later reads from the
        // selected row to build the upgrade request.
        this.getModel().setValue("path", path, index);
        this.getModel().setValue("status", status, index);
        this.getModel().setValue("products", products, index);
        this.getModel().setValue("desc", desc, index);
    }

    private void loadSepPatchInfo(boolean isInitialize) {
        //构建sep精准补丁
        initSepModelID();
        loadPatchInfo(isInitialize, SEP_ENTITY, "sep_number", "sep_name", sepModelIDNameCNMap);
    }

    private void loadEmePatchInfo(boolean isInitialize) {
        //构建eme紧急补丁
        initEmeModelID();
        loadPatchInfo(isInitialize, EME_ENTITY, "eme_number", "eme_name", emergencyModelIDNameCNMap);
    }

    private void loadLangPatchInfo(boolean isInitialize) {
        //构建sep国际化语言包
        initSepLangModelID();
        loadPatchInfo(isInitialize, LANG_ENTITY, "lang_number", "lang_name", sepLangModelIDNameCNMap);

    }

    private void loadPatchInfo(boolean isInitialize, String entityName, String number, String name, TreeMap<String, String> map) {
        // When not initialising, the writes are wrapped in beginInit/endInit and the entry is
        // refreshed afterwards; during form creation the framework handles both.
        if (!isInitialize) {
            this.getModel().beginInit();
        }
        this.getModel().deleteEntryData(entityName);
        if (!map.isEmpty()) {
            // Rows are created in one batch after the old data has been deleted, so the returned
            // indexes are expected to run 0..n-1 and to line up with the sorted key array.
            int[] indexes = this.getModel().batchCreateNewEntryRow(entityName, map.size());
            String[] keys = map.keySet().toArray(new String[0]);
            for (int index : indexes) {
                // For example, map {a→x, b→y} gives row 0 with number "a" and name "x", and row 1
                // with "b" and "y".
                String key = keys[index];
                String value = map.get(key);
                this.getModel().setValue(number, key, index);
                this.getModel().setValue(name, value, index);
            }
        }
        if (!isInitialize) {
            this.getModel().endInit();
            this.getView().updateView(entityName);
        }
    }

    private boolean versionValid(String currentTab) {
        // Whole packages have no dependency check and always pass.
        if (currentTab.equals(WHOLE_PATCH_TAP)) {
            return true;
        }
        return doVersionValid(currentTab);
    }

    private boolean doVersionValid(String currentTap) {
        // Current versions are re-read on every click, so the check sees the state of the data
        // centers at the moment of the click.
        initVersionModel();
        switch (currentTap) {
            case SEP_PATCH_TAP:
                List<String> sepPatch = getSelectedSepPatch();
                // Selected model ids are lowercased to match the keys written by addKdPkgV2; an id
                // missing from the map becomes a null list element.
                List<KdpkgsV2> sepCol = sepPatch.stream()
                        .map(String::toLowerCase)
                        .map(sepKdPkgV2Map::get)
                        .collect(Collectors.toList());
                return doVersionValid(sepCol);
            case EMERGENCY_PATCH_TAP:
                List<String> emePatch = getSelectedEmePatch();
                List<KdpkgsV2> emeCol = emePatch.stream()
                        .map(String::toLowerCase)
                        .map(key -> emeKdPkgV2Map.get(key))
                        .collect(Collectors.toList());
                return doVersionValid(emeCol);
            case SEP_LANG_PATCH_TAP:
                List<String> langPatch = getSelectedLangPatch();
                List<KdpkgsV2> langCol = langPatch.stream()
                        .map(String::toLowerCase)
                        .map(key -> sepLangKdPkgV2Map.get(key))
                        .collect(Collectors.toList());
                // Calls the checker directly, which has the same effect as the list overload used
                // by the other two tabs.
                return dependVersionValid(langCol);
            default:
                // Unknown tabs are not checked and pass.
                return true;
        }
    }

    private boolean doVersionValid(List<KdpkgsV2> selectedKdPkgList) {
        return dependVersionValid(selectedKdPkgList);
    }

    private boolean dependVersionValid(List<KdpkgsV2> kdPkgV2s) {
        // The comparator checks the selected packages against each data center's current versions
        // and returns only the centres whose dependencies are not met.
        SepVersionComparator comparator = new SepVersionComparator(kdPkgV2s, versionModels);
        // 是否满足小补丁的依赖
        Map<Long, Map<String, String>> dependVersion = comparator.checkMiniDependVersion();
        if (MapUtils.isNotEmpty(dependVersion)) {
            // Per-centre results are merged so each product appears once, at its highest required
            // version.
            Map<String, String> inOne = dependInOne(dependVersion);
            // 对mc的依赖较大补丁形式，特殊说明
            if (inOne.containsKey("cosmic_mc")){
                String desc = inOne.get("cosmic_mc");
                getView().showMessage(String.format("检测到本次升级补丁对依赖MC版本存在依赖，请将MC版本升级至%s", desc));
            }else {
                String dependStr = toTotalDepend(inOne);
                getView().showMessage("检测到本次升级补丁存在依赖\n请选择依赖补丁进行升级", dependStr, MessageTypes.Default);
            }
            // Returning false stops update before any upgrade request is made.
            return false;
        }
        return true;
    }

    private boolean containsBCMOrEPM(TreeMap<String, String> modelDisplayNameMap) {
        // The match is a case-insensitive substring test on the model ids, so the product part of
        // a key such as "constellation_epm#__x#__1.0" is enough to match.
        for (String key : modelDisplayNameMap.keySet()) {
            if (key.toLowerCase().contains("constellation_epm") || key.toLowerCase().contains("constellation_bcm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前tap的[补丁列表]中，选中的以第一笔为准
     */
    private int getNormalPatchListSelectedRowIndex() {
        CardEntry entryCard = getView().getControl(NORMAL_PATCH_SELECT_ENTITY);
        // Returns -1 when no row is selected, and callers pass it on unchanged as a row index.
        return entryCard.getSelectRows().length == 0 ? -1 : entryCard.getSelectRows()[0];
    }

    /**
     * 获取当前环境id
     */
    private long getEnvId() {
        // The "envId" parameter must be a Long; it is cast and then unboxed, so a missing value
        // would throw.
        return (Long) this.getView().getFormShowParameter().getCustomParam("envId");
    }


    /**
     * 升级
     */
    private JSONObject invokeUpgrade(Long envId, String dcIdStr, String currentTap, boolean validateBeforeUpgrade) {
        PatchType patchType = getPatchType(currentTap);
        // Whole packages carry no selected patches and no PatchInfo.
        if (WHOLE_PATCH_TAP.equals(currentTap)) {
            return startUpgrade(patchType, validateBeforeUpgrade);
        }
        // 【精准】【紧急】【国际化】时，将选择的补丁设置到patchType，并创建PatchInfo传递补丁信息
        List<String> selectedPatch = getSelectedPatch(currentTap);
        // The selection and root sign are set on the patch type before the empty check; that patch
        // type is only used after the check passes.
        patchType.setSelectPatches(selectedPatch);
        String rootSign=getRootSign(currentTap);
        patchType.setRootSign(rootSign);
        if (selectedPatch.isEmpty()) {
            getView().showTipNotification("请选择需要升级的补丁。");
            return null;
        }
        Environment environment = EnvironmentService.getEnvironment(envId);
        // With no data centers chosen, all enabled centres of the cluster id returned by
        // BGUtils.getBlueClusterId are used; otherwise the chosen ids are resolved within the
        // environment.
        List<DataCenter> dataCenters = StringUtils.isEmpty(dcIdStr) ?
                DataCenterService.getEnableDCByClusterID(BGUtils.getBlueClusterId(envId, true)) :
                DataCenterService.getDataCenters(envId, dcIdStr, true);

        PatchInfo sepPatchInfo = null;
        // When advanced validation is on, no PatchInfo is built, because startUpgrade then opens
        // the validation form with the serialised patch type and never uses it.
        if (!validateBeforeUpgrade) {
            sepPatchInfo = UpgradeUtil.createSepPatchInfo(selectedPatch, environment, dataCenters, rootSign, false);
        }
        return startUpgrade(patchType, sepPatchInfo, validateBeforeUpgrade);
    }

    /**
     * 【整包】|【精准】|【紧急】升级
     */
    private JSONObject startUpgrade(PatchType patchType, boolean validateBeforeUpgrade) {
        return startUpgrade(patchType, null, validateBeforeUpgrade);
    }

    private JSONObject startUpgrade(PatchType patchType, PatchInfo patchInfo, boolean validateBeforeUpgrade) {
        // The whole-package row is read on every tab; if no row is selected, the index is -1.
        int selectRow = getNormalPatchListSelectedRowIndex();
        String path = (String) this.getModel().getValue("path", selectRow);
        String products = (String) this.getModel().getValue("products", selectRow);
        String upgradeModelName = (String) this.getView().getFormShowParameter().getCustomParam("upgradeModel");
        Boolean isRestartEnv = (Boolean) this.getView().getFormShowParameter().getCustomParam("isRestartEnv");
        String upgradeType = (String) this.getView().getFormShowParameter().getCustomParam("upgradeType");

        // An empty upgrade-mode parameter means UpgradeModel.ALL; any other value must be an exact
        // constant name, since valueOf throws IllegalArgumentException otherwise.
        UpgradeModel upgradeModel = StringUtils.isEmpty(upgradeModelName) ? UpgradeModel.ALL : UpgradeModel.valueOf(upgradeModelName);
        long clusterId = getEnvId();
        List<Long> dcIds = this.getSelectDCIdList();
        String dcIdStr = StringUtils.join(dcIds.toArray(), ",");

        // 记录消息日志
        String evnNum = EnvironmentService.getEnvNumber(clusterId);
        List<String> dcName = new ArrayList<>();
        if (StringUtils.isNotEmpty(dcIdStr)) {
            dcName = DataCenterService.getDCNames(dcIds);
        }
        // The log names the environment number, falling back to the cluster id, and the data
        // center names, or "all" when no ids were given.
        Tools.addLog("mc_update_choice", "升级", String.format("开始升级%s，数据中心%s", StringUtils.isEmpty(evnNum) ? clusterId : evnNum, dcName.isEmpty() ? "all" : dcName.toString()));

        // 数据初始化（仅执行插入数据）
        Map<String, Object> executeUnitMap = null;
        // Pre-inserting data turns off app-store, static-resource and cluster-restart steps,
        // leaving only the data center step; the flags are stored as "true"/"false" strings. In
        // every other mode the map stays null.
        if (UpgradeModel.PRE_INS_DATA.name().equals(upgradeModelName)) {
            executeUnitMap = new HashMap<>(4);
            executeUnitMap.put("mc.upgrade.appstore", Boolean.FALSE.toString());
            executeUnitMap.put("mc.upgrade.staticresource", Boolean.FALSE.toString());
            executeUnitMap.put("mc.upgrade.clusterrestart", Boolean.FALSE.toString());
            executeUnitMap.put("mc.upgrade.datacenter", Boolean.TRUE.toString());
        }
        // Advanced pre-upgrade validation
        if (validateBeforeUpgrade) {
            // All upgrade inputs are handed to the validation form, with the patch type serialised
            // to JSON. Returning null keeps update from opening a progress view; the outcome
            // arrives later through closedCallBack.
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("clusterId", clusterId);
            customParams.put("path", path);
            customParams.put("patchType", SerializationUtils.toJsonString(patchType));
            customParams.put("executeSteps", executeUnitMap);
            customParams.put("product", products);
            customParams.put("dcIds", dcIds);
            customParams.put("strDcId", dcIdStr);
            customParams.put("restartEnv", isRestartEnv);
            customParams.put("upgradeMode", upgradeModel.getIntValue());
            customParams.put("upgradeType", upgradeType);
            openValidateForm(customParams);
            return null;
        }

        UpgradeParam upgradeParam = new UpgradeParam(clusterId, dcIdStr, path, products, executeUnitMap);
        upgradeParam.setUpgradeModel(upgradeModel);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setRestartEnv(isRestartEnv);
        upgradeParam.setUpgradeType(upgradeType);
        // The JSON returned by the flow controller is the status that update passes to
        // showUpgradeProgress.
        return FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
    }

    private List<KdpkgsV2> toKdPkgV2List(List<String> keys, Map<String, KdpkgsV2> kdPkgV2Map) {
        // An empty selection means all packages of the tab, in whatever order the map's values
        // come.
        if (keys.isEmpty()) {
            return new ArrayList<>(kdPkgV2Map.values());
        }
        return keys.stream()
                .map(key -> kdPkgV2Map.get(key.toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * 获取选中数据中心ID集合
     */
    private List<Long> getSelectDCIdList() {
        // The "datacenters" parameter is a comma-separated id list; for example, "11,12" gives
        // [11, 12]. A blank segment such as in "11,,12" makes parseLong throw
        // NumberFormatException.
        String selectedDCIds = getSelectedDCIds();
        if (StringUtils.isEmpty(selectedDCIds)) {
            Long envId = getEnvId();
            return DataCenterService.getEnableDCIDByClusterID(envId);
        }
        return Arrays.stream(selectedDCIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * 获取[精准补丁列表]中选定的行数据
     */
    private List<String> getSelectedSepPatch() {
        return getSelectedPatch(SEP_ENTITY, "sep_number");
    }

    private List<String> getSelectedEmePatch() {
        return getSelectedPatch(EME_ENTITY, "eme_number");
    }
    private List<String> getSelectedLangPatch() {
        return getSelectedPatch(LANG_ENTITY, "lang_number");
    }

    private List<String> getSelectedPatch(String entityName, String number) {
        EntryGrid entryGrid = this.getControl(entityName);
        // Each selected row contributes its number column as text, in the order the grid reports
        // the selection.
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length > 0) {
            List<String> patch = new ArrayList<>(rows.length);
            for (int row : rows) {
                patch.add(String.valueOf(
                        this.getModel().getValue(number, row)));
            }
            return patch;
        }
        return new ArrayList<>(0);
    }

    private List<String> getSelectedPatch(String tapName) {
        // The whole-package tab and unknown tabs get an empty, mutable list.
        List<String> selectedPatch = new ArrayList<>(0);
        switch (tapName) {
            case SEP_PATCH_TAP:
                selectedPatch = getSelectedSepPatch();
                break;
            case EMERGENCY_PATCH_TAP:
                selectedPatch = getSelectedEmePatch();
                break;
            case SEP_LANG_PATCH_TAP:
                selectedPatch = getSelectedLangPatch();
                break;
            default:
                break;

        }
        return selectedPatch;
    }

    /**
     * 合并各数据中心的依赖，同一产品取最高的依赖版本
     *
     * @param dependVersion 格式：数据中心的版本检查不通过结果
     * @return Map<String, String>
     */
    private Map<String, String> dependInOne(Map<Long, Map<String, String>> dependVersion) {
        // A product's stored version is replaced when none is stored yet or when
        // Tools.compareVersion(new, stored) is positive. For example, centre 1 {a:1.2} and centre
        // 2 {a:1.3, b:2.0} give {a:1.3, b:2.0} if compareVersion ranks 1.3 above 1.2.
        Map<String, String> depend = new HashMap<>();

        if (MapUtils.isEmpty(dependVersion)) {
            return depend;
        }

        for (Map<String, String> value : dependVersion.values()) {
            for (Map.Entry<String, String> p : value.entrySet()) {
                String prodName = p.getKey();
                String prodVer = p.getValue();
                String dependVer = depend.get(prodName);

                if (StringUtils.isEmpty(dependVer) || Tools.compareVersion(prodVer, dependVer) > 0) {
                    depend.put(prodName, prodVer);
                }
            }
        }
        return depend;
    }

    private PatchType getPatchType(String currentTap) {
        // Whole is the fallback, used for the whole-package tab and any unknown tab.
        PatchType type = PatchType.WHOLE;
        switch (currentTap) {
            case SEP_PATCH_TAP:
                type = PatchType.STEP;
                break;
            case EMERGENCY_PATCH_TAP:
                type = PatchType.URGENCY;
                break;
            case SEP_LANG_PATCH_TAP:
                type = PatchType.LANG;
                break;
            default:
                break;

        }
        return type;
    }

    private String toTotalDepend(Map<String, String> dependInOne) {
        // Product names are uppercased and lines are joined with "\n\r"; line order follows the
        // HashMap and is not fixed.
        return dependInOne.entrySet().stream()
                .map(e -> String.format("依赖产品：%s -> 依赖版本号：%s", e.getKey().toUpperCase(), e.getValue()))
                .collect(Collectors.joining("\n\r"));
    }

    /**
     * 获取选中数据中心id
     */
    private String getSelectedDCIds() {
        // The empty string is returned only when there is no view; otherwise the parameter is
        // returned as is and may be null, which the callers test with StringUtils.isEmpty.
        return Optional.ofNullable(this.getView()).isPresent() ?
                (String) this.getView().getFormShowParameter().getCustomParam("datacenters") : "";
    }

    /**
     * 获取当前选中页签
     */
    private String getCurrentTab() {
        return ((Tab) this.getView().getControl("tabap")).getCurrentTab();
    }

    /**
     * 转化markdown格式输出
     *
     * @param kdPkgV2List 精准补丁模型信息
     * @return 标记类型语言输出
     */
    private String toMarkdownMsg(List<KdpkgsV2> kdPkgV2List) {
        // Lines that format to empty are dropped, and the rest are joined with newlines.
        return kdPkgV2List.stream()
                .map(this::toMarkdownLine)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining("\n"));
    }

    private String toMarkdownLine(KdpkgsV2 kdpkgsV2) {
        Description description = kdpkgsV2.getDescription();
        String url = DEFAULT_URL;
        // The package's own description URL wins when it is set and non-empty.
        if (Objects.nonNull(description) && StringUtils.isNotEmpty(description.getUrl())) {
            url = description.getUrl();
        }
        Product product = kdpkgsV2.getProduct();
        String displayName = SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2);
        String nameCN = product.getNameCN();
        // For example, nameCN "X", display name "Y" and URL u produce "- [X_Y](u)".
        return String.format(FMT_LINK, nameCN + "_" + displayName, url);
    }

    /**
     * Returns the same strings that the init methods pass to genSepNameMap, so patch info and
     * package lookups use one directory root.
     */
    private String getRootSign(String currentTap){
        String rootSign;
        switch (currentTap) {
            case EMERGENCY_PATCH_TAP:
                rootSign = "emergency";
                break;
            case SEP_LANG_PATCH_TAP:
                rootSign = "sepLang";
                break;
            case SEP_PATCH_TAP:
            default:
                rootSign = "";
        }
        return rootSign;
    }

    private String formatRootSign(String rootSign){
        // An empty root adds nothing, so sep paths start at "kingdee"; "emergency" becomes
        // "emergency" plus the platform separator.
        return StringUtils.isEmpty(rootSign)? "": rootSign+ File.separator;
    }

    private TreeMap<String, String> genSepNameMap(SepReleaseList releaseList, String rootSign) {
        TreeMap<String, String> res = new TreeMap<>();
        // A null release list, for example when nothing has been released yet, gives an empty map
        // and so an empty grid.
        if (Objects.isNull(releaseList)) {
            return res;
        }
        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> products = releaseList.getProducts();
        for (kd.bos.mc.xml.seppkg.releasefile.Product product : products) {
            String productName = product.getName();
            String nameCN = product.getField().getNameCN();
            String name = product.getField().getName();
            // 按版本从高到低查找可用的补丁描述，0.1 为兜底版本
            String maxVer = "0.1";
            // The set is ordered by negated Tools.compareVersion; versions that compare as equal
            // collapse into one entry.
            Set<String> orderVer = new TreeSet<>((o1,o2)->-Tools.compareVersion(o1,o2));
            orderVer.add(maxVer);
            for (Patch patch : product.getField().getPatches()) {
                orderVer.add(patch.getVer());
            }
            KdpkgsV2 kdpkgsV2 = null;
            // The first version whose directory yields a package wins. For product "p" with field
            // name "n" under root "emergency", the first path tried is
            // "emergency/kingdee/p/n/<first version>/".
            for (String ver : orderVer) {
                maxVer = ver;
                String relativePath = formatRootSign(rootSign)+"kingdee" + File.separator + productName + File.separator + name + File.separator + maxVer + File.separator;
                kdpkgsV2 = PatchXmlUtil.getSepKdpkgs(relativePath);
                if (Objects.nonNull(kdpkgsV2)) {
                    break;
                }
            }
            // Products with no package at any version, including the fallback "0.1", are left out
            // of both the name map and the package map.
            if (!Objects.isNull(kdpkgsV2)) {
                // The model id embeds the version actually found, so it later identifies the exact
                // package directory.
                String modelID = productName + "#__" + name + "#__" + maxVer;
                String displayName = SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2);
                String completeDisPlayName = nameCN + "_"+ displayName;
                addKdPkgV2(rootSign, modelID, kdpkgsV2);
                res.put(modelID, completeDisPlayName);
            }
        }
        // When an EPM or BCM entry is present, the first key containing "constellation_epbc" is
        // removed; the break stops after one removal.
        if(containsBCMOrEPM(res)){
            Iterator<Map.Entry<String, String>> it = res.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<String, String> next = it.next();
                if(next.getKey().toLowerCase().contains("constellation_epbc")) {
                    it.remove();
                    break;
                }
            }
        }
        return res;
    }
}
