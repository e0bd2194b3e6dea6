/*
 * Lists the patches available for an environment in five entry grids (whole, sep, eme, lang and
 * SP), uploads new patch files, and opens a modal markdown description of the selected patch. When
 * new data is created, upgrade type and mode are copied from the show parameters, then loadPatch
 * fetches every list through UpgradeUtil and rebuilds each grid; a successful upload reloads all
 * five. The "dcVersions" map read in initialize is the input for the sep, eme, lang and SP lists.
 * The page cache key "previous_tab" remembers the last selected tab, so that a selection left on
 * that grid can be cleared when another tab is chosen.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upload.PatchUploader;
import kd.bos.mc.upload.PatchUploaderFactory;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.seppkg.Description;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 补丁升级表单插件
 *
 */
public class UpgradePatchFormPlugin extends AbstractFormPlugin implements TabSelectListener, UploadListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradePatchFormPlugin.class);
    /**
     * Fallback link target for the markdown description, used when a package description carries
     * no URL of its own.
     */
    private static final String DEFAULT_URL = MCProperties.get("vip.url");
    /**
     * Markdown list item with link text and target; for example, text "A_B" and target "u" give "-
     * [A_B](u)".
     */
    private static final String FMT_LINK = "- [%s](%s)";

    /**
     * Latest fetched list for each grid; each one is replaced by its initialize method on every
     * load and read only by the matching loader.
     */
    private List<JSONObject> WHOLE_PATCHES = new ArrayList<>();
    private List<JSONObject> SEP_PATCHES = new ArrayList<>();
    private List<JSONObject> EME_PATCHES = new ArrayList<>();
    private List<JSONObject> LANG_PATCHES = new ArrayList<>();
    private List<JSONObject> SP_PATCHES = new ArrayList<>();

    /**
     * Version information passed in by the opener; it is the argument for every UpgradeUtil call
     * except the whole-patch one, which uses envId.
     */
    private JSONObject dcVersions;

    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // If "dcVersions" is absent, an empty JSONObject is used instead.
        dcVersions = (JSONObject) customParams.getOrDefault("dcVersions", new JSONObject());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Tab tab = this.getControl("tab");
        tab.addTabSelectListener(this);

        Button btn = (Button) this.getControl("btn_upload");
        btn.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Model values are set before the grids are filled; "previous_tab" starts at the
        // whole-patch tab.
        initializeData();
        loadPatch();

        this.getPageCache().put("previous_tab", "tab_whole_patch");
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        String previousTab = this.getPageCache().get("previous_tab");
        // Only acts on a real switch: a known previous tab that differs from the one just
        // selected.
        if (StringUtils.isNotBlank(previousTab) && !StringUtils.equals(previousTab, key)) {
            String entityName = getEntityName(previousTab);
            EntryGrid entryGrid = this.getControl(entityName);
            // The previous grid's selection is read; if any rows are selected, a tip is shown in
            // the parent view and the selection is cleared by passing an empty row array.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                FormUtil.showTipInOtherView(this.getView(), this.getView().getParentView(), "不同类型的包无法同时选择。");
                entryGrid.selectRows(new int[0], 0);
            }
        }
        // Records the newly selected tab for the next switch; any key outside these four cases
        // leaves "previous_tab" unchanged.
        switch (key) {
            case "tab_whole_patch":
                this.getPageCache().put("previous_tab", "tab_whole_patch");
                break;
            case "tab_sep_patch":
                this.getPageCache().put("previous_tab", "tab_sep_patch");
                break;
            case "tab_eme_patch":
                this.getPageCache().put("previous_tab", "tab_eme_patch");
                break;
            case "tab_lang_patch":
                this.getPageCache().put("previous_tab", "tab_lang_patch");
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // The "detail" operation opens the description for the current row of whichever tab is
        // showing.
        if (StringUtils.equals(operateKey, "detail")) {
            String currentTab = getCurrentTab();
            showDetail(currentTab);
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent e) {
        // The loading indicator opened here is closed in the finally block of upload, or in
        // customEvent when an error result arrives.
        this.getView().showProgressLoading(new LocaleString("正在上传 ..."), 5);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();

        // Only "uploadResultOfCommon" events with a non-blank JSON payload are handled, and only a
        // status of "error" has an effect: the loading indicator is hidden and the file name and
        // description are shown.
        if (StringUtils.equals(eventName, "uploadResultOfCommon") && StringUtils.isNotBlank(eventArgs)) {
            JSONObject result = JSON.parseObject(eventArgs);
            if (StringUtils.equals(result.getString("status"), "error")) {
                this.getView().hideLoading();
                String msg = String.format("文件[%s]上传失败: %s", result.getString("name"), result.getString("description"));
                this.getView().showErrorNotification(msg);
            }
        }
    }

    @Override
    public void upload(UploadEvent e) {
        // The "envId" custom parameter is unboxed from a Long, so it must be present and of that
        // type.
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        // Only the first uploaded URL is processed.
        String url = String.valueOf(e.getUrls()[0]);
        // try-with-resources closes the uploader on every path; on success all grids are reloaded,
        // and on any exception the error is logged, turned into a message by UploadUtils and
        // shown, and the upload event is cancelled.
        try (PatchUploader uploader = PatchUploaderFactory.get(envId, url)) {
            uploader.upload(new PatchUploader.DefaultPatchUploadHook(this.getView()));
            loadPatch();
        } catch (Exception ex) {
            LOG.error("upload patch error.", ex);
            String description = UploadUtils.uploadExceptionAnalysis(ex);
            this.getView().showErrorNotification(description);
            e.setCancel(true);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 用页面参数初始化表单数据
     */
    private void initializeData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 升级类型
        this.getModel().setValue("upgradetype", parameter.getCustomParam("upgradeType"));
        // 升级模式
        this.getModel().setValue("upgrademode", parameter.getCustomParam("upgradeMode"));
    }

    /**
     * 获取全量补丁列表
     */
    private void initializeWholePatch() {
        // Unlike the other lists, a failure here also resets the list to empty and notifies the
        // user.
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        try {
            WHOLE_PATCHES = UpgradeUtil.getUpgradeAllVersion(envId);
        } catch (Exception e) {
            LOG.error("获取全量补丁列表失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            WHOLE_PATCHES = new ArrayList<>();
            this.getView().showErrorNotification("获取全量补丁列表失败。");
        }
    }

    /**
     * 获取分应用补丁列表
     */
    private void initializeSepPatch() {
        // On failure only a log entry is written, and SEP_PATCHES keeps its previous contents:
        // empty on the first load, or the last successful list after a reload. The eme, lang and
        // SP initializers behave the same way.
        try {
            SEP_PATCHES = UpgradeUtil.getSepPatchInfo(dcVersions);
        } catch (Exception e) {
            LOG.error("获取分应用补丁列表失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 获取紧急补丁列表
     */
    private void initializeEmePatch() {
        try {
            EME_PATCHES = UpgradeUtil.getEmePatchInfo(dcVersions);
        } catch (Exception e) {
            LOG.error("获取紧急补丁列表失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 获取多语言补丁列表
     */
    private void initializeLangPatch() {
        try {
            LANG_PATCHES = UpgradeUtil.getLangPatchInfo(dcVersions);
        } catch (Exception e) {
            LOG.error("获取多语言补丁列表失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 获取SP补丁列表
     */
    private void initializeSpPatch() {
        try {
            SP_PATCHES = UpgradeUtil.getSpPatchInfo(dcVersions);
        } catch (Exception e) {
            LOG.error("获取SP补丁列表失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 加载补丁信息
     */
    private void loadPatch() {
        // Each step fetches its own list and then redraws its grid, so one failed fetch does not
        // stop the others.
        loadWholePatch();
        loadSepPatch();
        loadEmePatch();
        loadLangPatch();
        loadSpPatch();
    }

    /**
     * 加载全量补丁信息
     */
    private void loadWholePatch() {
        initializeWholePatch();

        String entityName = "whole_entity";
        // The grid's rows are cleared before refilling, so a reload replaces rows rather than
        // appending to them.
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        entryEntities.clear();

        DataEntityPropertyCollection properties = entryEntities.getDynamicObjectType().getProperties();
        if (WHOLE_PATCHES != null && !WHOLE_PATCHES.isEmpty()) {
            // Row numbers are 1-based and follow the order of the fetched list.
            int seq = 1;
            for (JSONObject wholePatch : WHOLE_PATCHES) {
                DynamicObject entryEntity = entryEntities.addNew();
                properties.get("seq").setValueFast(entryEntity, seq);
                properties.get("whole_name").setValueFast(entryEntity, wholePatch.getString("name"));
                properties.get("whole_isv").setValueFast(entryEntity, wholePatch.getString("isv"));
                properties.get("whole_type").setValueFast(entryEntity, wholePatch.getString("type"));
                properties.get("whole_time").setValueFast(entryEntity, wholePatch.getDate("modifyTime"));
                properties.get("whole_version").setValueFast(entryEntity, wholePatch.getString("ver"));
                // "needUpgrade" must be present as a Boolean; a missing value fails unboxing with
                // a NullPointerException and stops the fill.
                boolean needUpgrade = (boolean) wholePatch.get("needUpgrade");
                String state = needUpgrade ? "可升级" : "无需升级";
                properties.get("whole_state").setValueFast(entryEntity, state);
                properties.get("whole_remark").setValueFast(entryEntity, wholePatch.getString("descContent"));
                properties.get("whole_path").setValueFast(entryEntity, wholePatch.getString("path"));
                properties.get("whole_products").setValueFast(entryEntity, wholePatch.getString("products"));

                // The grid view is refreshed once after the 20th row and again after the loop; for
                // example, 35 patches produce a refresh after row 20 and another after row 35.
                if (seq == 20) {
                    this.getView().updateView(entityName);
                }

                seq++;
            }
        }
        // Runs even when the list is null or empty, so a cleared grid is also redrawn.
        this.getView().updateView(entityName);
    }

    private void loadSepPatch() {
        initializeSepPatch();
        loadPatch("sep_", SEP_PATCHES);
    }

    private void loadEmePatch() {
        initializeEmePatch();
        loadPatch("eme_", EME_PATCHES);
    }

    private void loadLangPatch() {
        initializeLangPatch();
        loadPatch("lang_", LANG_PATCHES);
    }

    private void loadSpPatch() {
        initializeSpPatch();
        loadPatch("sp_", SP_PATCHES);
    }

    /**
     * 加载补丁信息
     */
    private void loadPatch(String prefix, List<JSONObject> patches) {
        // The prefix selects the grid and its field keys; for example, "sep_" gives "sep_entity",
        // "sep_number", "sep_path" and so on. Unlike the whole-patch rows, these rows use "desc"
        // for the remark and also carry number, product name and dependency fields.
        String entityName = prefix + "entity";
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        entryEntities.clear();

        DataEntityPropertyCollection properties = entryEntities.getDynamicObjectType().getProperties();
        if (patches != null && !patches.isEmpty()) {
            int seq = 1;
            for (JSONObject patch : patches) {
                DynamicObject entryEntity = entryEntities.addNew();
                // Post-increment stores the current number, then advances it for the next row.
                properties.get("seq").setValueFast(entryEntity, seq++);
                properties.get(prefix + "number").setValueFast(entryEntity, patch.getString("number"));
                properties.get(prefix + "name").setValueFast(entryEntity, patch.getString("name"));
                properties.get(prefix + "product_name").setValueFast(entryEntity, patch.getString("productName"));
                properties.get(prefix + "isv").setValueFast(entryEntity, patch.getString("isv"));
                properties.get(prefix + "time").setValueFast(entryEntity, patch.getDate("modifyTime"));
                properties.get(prefix + "version").setValueFast(entryEntity, patch.getString("ver"));
                properties.get(prefix + "depend").setValueFast(entryEntity, patch.getString("dependOn"));
                properties.get(prefix + "depends").setValueFast(entryEntity, patch.getString("depends"));
                boolean needUpgrade = (boolean) patch.get("needUpgrade");
                String state = needUpgrade ? "可升级" : "无需升级";
                properties.get(prefix + "state").setValueFast(entryEntity, state);
                properties.get(prefix + "remark").setValueFast(entryEntity, patch.getString("desc"));
                properties.get(prefix + "path").setValueFast(entryEntity, patch.getString("path"));
                properties.get(prefix + "products").setValueFast(entryEntity, patch.getString("products"));
            }
        }
        this.getView().updateView(entityName);
    }

    /**
     * 根据当前 Tab 显示详情
     */
    private void showDetail(String currentTab) {
        // Any tab key outside these four cases opens nothing.
        switch (currentTab) {
            case "tab_whole_patch":
                showWholePatchDetail();
                break;
            case "tab_sep_patch":
                showPatchDetail("sep_");
                break;
            case "tab_eme_patch":
                showPatchDetail("eme_");
                break;
            case "tab_lang_patch":
                showPatchDetail("lang_");
                break;
        }
    }

    private void showWholePatchDetail() {
        // The current row's stored path is loaded through PatchXmlUtil and parsed with JAXB into
        // KdpkgsV2; a parse failure is only logged, and no form opens.
        int index = this.getModel().getEntryCurrentRowIndex("whole_entity");
        String path = String.valueOf(this.getModel().getValue("whole_path", index));
        DocPathValue docPathValue = PatchXmlUtil.loadFileByPath(path);
        try {
            KdpkgsV2 kdPkgV2 = JaxbUtils.xml2Bean(docPathValue.getDoc(), KdpkgsV2.class);
            showPatchDetail(kdPkgV2);
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private void showPatchDetail(String prefix) {
        // For prefixed grids, PatchXmlUtil.getSepKdpkgs reads the package directly from the stored
        // path of the current row.
        int index = this.getModel().getEntryCurrentRowIndex(prefix + "entity");
        String path = String.valueOf(this.getModel().getValue(prefix + "path", index));
        KdpkgsV2 kdPkgV2 = PatchXmlUtil.getSepKdpkgs(path);
        showPatchDetail(kdPkgV2);
    }

    private void showPatchDetail(KdpkgsV2 kdPkgV2) {
        // A null package means nothing could be read, so no form is shown.
        if (kdPkgV2 == null) {
            return;
        }
        // The description opens as a modal "sep_description" form in add-new status, with the
        // markdown line passed as the "markdown" custom parameter.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("markdown", toMarkdownLine(kdPkgV2));
        parameter.setFormId("sep_description");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private String getCurrentTab() {
        Tab tab = this.getControl("tab");
        return tab.getCurrentTab();
    }

    private String toMarkdownLine(KdpkgsV2 kdPkgV2) {
        Description description = kdPkgV2.getDescription();
        // The package's own description URL wins when it is non-empty; otherwise DEFAULT_URL is
        // used.
        String url = DEFAULT_URL;
        if (Objects.nonNull(description) && StringUtils.isNotEmpty(description.getUrl())) {
            url = description.getUrl();
        }
        Product product = kdPkgV2.getProduct();
        String displayName = SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdPkgV2);
        // The link text joins the product's Chinese name and the display name with "_"; for
        // example, "X" and "Y" give "- [X_Y](url)".
        return String.format(FMT_LINK, product.getNameCN() + "_" + displayName, url);
    }

    /**
     * Maps a tab key to its grid; any other key, including the whole-patch tab, falls back to
     * "whole_entity".
     */
    private String getEntityName(String tab) {
        switch (tab) {
            case "tab_sep_patch":
                return "sep_entity";
            case "tab_eme_patch":
                return "eme_entity";
            case "tab_lang_patch":
                return "lang_entity";
            default:
                return "whole_entity";
        }
    }

}
