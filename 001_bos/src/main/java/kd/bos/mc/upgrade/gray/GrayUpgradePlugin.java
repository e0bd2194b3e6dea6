/*
 * Drives a form page for gray patch upgrades in one cluster. The page has three tabs: gray patches
 * ready to apply, gray runs in progress, and gray history. When the form is created, it reads the
 * gray release list and fills the patch grid with every file that is a gray patch. Toolbar clicks
 * start a checked and validated gray upgrade, or ask the user to confirm finishing or cancelling a
 * gray run. confirmCallBack then hands the confirmed action to a GrayOperationHelper built from
 * the selected gray row. The plugin keeps no fields of its own; the cluster id is parsed from the
 * "envId" form parameter on every use, and all other state is read from the view and model.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.operation.GrayOperationHelper;
import kd.bos.mc.upgrade.validator.GrayPatchValidator;
import kd.bos.mc.upgrade.validator.Validator;
import kd.bos.mc.upgrade.validator.VersionValidator;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Registers itself for tab selection and hyperlink clicks. Every handler reads the current
 * selection and values from the model each time, so nothing carries over between events.
 */
public class GrayUpgradePlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

    /**
     * Tab of gray patches waiting to be applied; if it is current when data is created, the finish
     * and cancel buttons are hidden.
     */
    private static final String TAB_GRAY_UPGRADE = "tabpageap";

    private static final String TAB_GRAY_HISTORY = "tabpageap1";

    /**
     * Tab of running gray upgrades, backed by ENTITY_GRAY_CAPABLE; selecting it reloads that grid.
     */
    private static final String TAB_GRAY_CAPABLE = "tabpageap2";

    private static final String BTN_FINISH_GRAY = "baritemap3";

    private static final String BTN_CANCEL_GRAY = "baritemap4";

    private static final String BTN_GRAY_UPGRADE = "baritemap1";

    private static final String BTN_REFRESH = "refresh";

    private static final String BTN_SHOW_DESC = "baritemap2";

    private static final String ENTITY_PATCH = "entryentity";

    private static final String ENTITY_GRAY_CAPABLE = "entryentity1";

    /**
     * These columns are hidden but still hold data: relativepath is read back to locate the patch
     * when an upgrade starts.
     */
    private static final String[] HIDDEN_COLUMNS = {"prodver", "relativepath"};

    private static final String ITEM_KEY_TOOL_AP = "toolbarap";

    /**
     * The four action buttons that are hidden together on the history tab; BTN_SHOW_DESC is not
     * among them.
     */
    private static final String[] BUTTON_ARR = {BTN_FINISH_GRAY, BTN_CANCEL_GRAY, BTN_GRAY_UPGRADE, BTN_REFRESH};

    private static final Logger log = LoggerBuilder.gotLogger(GrayUpgradePlugin.class);

    @Override
    public void initialize() {
        getView().setVisible(false, HIDDEN_COLUMNS);
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks arrive in itemClick, which dispatches on the item key.
        addItemClickListeners(ITEM_KEY_TOOL_AP);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        //灰度列表添加超链接监听
        EntryGrid grid = this.getView().getControl(ENTITY_GRAY_CAPABLE);
        // Links in the gray grid are handled by hyperLinkClick under the "gupdatelog" and
        // "ggraylog" fields.
        grid.addHyperClickListener(this);

        EntryGrid historyGrid = this.getView().getControl("entryentity2");
        // History grid links are handled under the "hgraylog" field.
        historyGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Only finish and cancel are hidden here; the other buttons keep their layout default
        // until tabSelected runs.
        if(TAB_GRAY_UPGRADE.equalsIgnoreCase(currentTab)) {
            getView().setVisible(false, new String[] {BTN_FINISH_GRAY, BTN_CANCEL_GRAY});
        }
        ReleaseList grayReleaseList = GrayPatchXmlUtil.getGrayReleaseList();
        // With no release list, the patch grid is left empty.
        if(Objects.nonNull(grayReleaseList)) {
            List<JSONObject> normalGrayPatchInfo = getNormalGrayPatchInfo(grayReleaseList);
            initPatchData(normalGrayPatchInfo);
        }
    }

    /**
     * Keeps the files in release-list order. A file is skipped when its path is empty, when its
     * package descriptor cannot be loaded, or when that descriptor is not a gray patch; each kept
     * file becomes one display object.
     */
    private List<JSONObject> getNormalGrayPatchInfo(ReleaseList releaseList) {
        List<JSONObject> res = new LinkedList<>();
        for (RFile file : releaseList.getFiles()) {
            String relativePath = file.getPath();
            String modifyTime = file.getModifyTime();
            if (relativePath.isEmpty()) {
                continue;
            }
            Kdpkgs kdpkgs = GrayPatchXmlUtil.getKdpkgs(relativePath);
            if (kdpkgs == null || !GrayPatchXmlUtil.isGrayPatch(kdpkgs)) {
                continue;
            }
            res.add(kdpkgToShowMsg(kdpkgs, relativePath, modifyTime));
        }
        return res;
    }

    /**
     * Shows only the product that the set iterator returns first, so a descriptor with no products
     * makes next() throw NoSuchElementException. displayName is filled with the version, the same
     * as prodVer.
     */
    private JSONObject kdpkgToShowMsg(Kdpkgs kdpkgs, String relativePath, String modifyTime) {
        JSONObject object = new JSONObject();
        Set<Product> products = kdpkgs.getProducts();
        Product prod = products.iterator().next();
        object.put("prodName", prod.getName());
        object.put("prodNameCN", prod.getNameCN());
        object.put("prodVer", prod.getVersion());
        object.put("displayName", prod.getVersion());
        // Stores the converted gray path; grayUpgrade later passes this same value to
        // PatchXmlUtil.getKdpkgs.
        object.put("relativePath", GrayPatchXmlUtil.getGrayRelativePath(relativePath));
        // The file's modify time is reformatted to the pattern "yyyy-MM-dd HH:mm:ss" for display.
        object.put("uploadTime", DateUtils.translateFormat(modifyTime, "yyyy-MM-dd HH:mm:ss"));
        object.put("appgroup", kdpkgs.getAppGroup());
        object.put("appids", GrayPatchXmlUtil.getAppIds(kdpkgs));
        return object;
    }

    private void initPatchData(List<JSONObject> grayPatchInfo) {
        // Rows are written between beginInit and endInit, and the grid is repainted once
        // afterwards by updateView.
        getModel().beginInit();
        for(JSONObject obj : grayPatchInfo) {
            String prodName = obj.getString("prodName");
            // Gray patches for product cosmic_bos are never listed, whatever letter case the name
            // uses.
            if("cosmic_bos".equalsIgnoreCase(prodName)) {
                continue;
            }
            // The returned row index addresses every field set for this patch.
            int row = getModel().createNewEntryRow(ENTITY_PATCH);
            getModel().setValue("prodname", obj.getString("prodName"), row);
            getModel().setValue("prodnamecn", obj.getString("prodNameCN"), row);
            getModel().setValue("prodver", obj.getString("prodVer"), row);
            getModel().setValue("displayname", obj.getString("displayName"), row);
            getModel().setValue("relativepath", obj.getString("relativePath"), row);
            getModel().setValue("uploadtime", obj.getString("uploadTime"), row);
            getModel().setValue("appgroup", obj.getString("appgroup"), row);
            getModel().setValue("appids", obj.getString("appids"), row);
        }
        getModel().endInit();
        getView().updateView(ENTITY_PATCH);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        // These locals are shared by the finish and cancel cases.
        int i;
        String prodNum;
        String appGroup;
        switch (itemKey) {
            case BTN_GRAY_UPGRADE:
                String selectedPatch = getSelectedPatch();
                // An empty string from getSelectedPatch means no patch row is selected.
                if(selectedPatch.isEmpty()) {
                    getView().showTipNotification("请选择需要灰度升级的补丁。");
                    return;
                }
                long envId = getEnvId();
                // An upgrade needs at least one enabled data center in the cluster; their ids are
                // joined for the patch info later.
                List<Long> dcIds = DataCenterService.getEnableDCIDByClusterID(envId);
                if(dcIds.isEmpty()) {
                    getView().showTipNotification("集群下无启用数据中心。");
                    return;
                }
                // Checks run in order: patch selected, data centers present, cluster not already
                // upgrading, then the product not in the middle of finishing a gray run. The first
                // check that fails shows a tip and stops.
                if(UpgradeUtil.isUpdating(envId)) {
                    getView().showTipNotification("当前集群正在升级中，请升级结束后重试。");
                    return;
                }
                if(GrayAppUtils.isReleasing(getEnvId(), getSelectedProd())) {
                    getView().showTipNotification("当前产品正在完成灰度中，请等待完成结果。");
                    return;
                }
                try {
                    // On success the returned response is passed to the progress display. Any
                    // exception, including validation or a missing descriptor, is logged and its
                    // message shown instead.
                    JSONObject resp = grayUpgrade(envId, dcIds, selectedPatch, getSelectedProd());
                    UpgradeUtil.showUpgradeProgress(this, envId, resp);
                } catch (Exception e) {
                    log.error("invoke grayUpgrade failed, selectedPatch-> {}", selectedPatch, e);
                    getView().showErrorNotification(String.format("触发灰度升级失败，%s。", e.getMessage()));
                }
                break;
            case BTN_SHOW_DESC:
                // The description button has no action in this handler.
                break;
            case BTN_FINISH_GRAY:
                // Index of the first selected row in the gray grid, or -1 when nothing is
                // selected.
                i = getSelectedGrayItem();
                if(i < 0) {
                    getView().showTipNotification("请选择需要结束灰度的数据。");
                    return;
                }
                prodNum = (String) getModel().getValue("gprodnum", i);
                appGroup = (String) getModel().getValue("gappgroup", i);
                if(GrayAppUtils.isReleasing(getEnvId(), prodNum)) {
                    getView().showTipNotification("正在完成灰度中，请等待完成结果。");
                    return;
                }
                // An app group that belongs to an all-app gray gets the all-app confirmation,
                // which names the group; any other group gets the single-product one. The choice
                // only changes the message and the callback id.
                if(GrayAppUtils.existsAllAppGrayAppGroup(getEnvId(), appGroup)) {
                    showAllAppGrayFinishConfirm(appGroup);
                    break;
                }
                showGrayFinishConfirm();
                break;
            case BTN_CANCEL_GRAY:
                i = getSelectedGrayItem();
                if(i < 0) {
                    getView().showTipNotification("请选择需要终止灰度的数据。");
                    return;
                }
                prodNum = (String) getModel().getValue("gprodnum", i);
                appGroup = (String) getModel().getValue("gappgroup", i);
                if(GrayAppUtils.isReleasing(getEnvId(), prodNum)) {
                    getView().showTipNotification("正在完成灰度中，请等待完成结果。");
                    return;
                }
                if(GrayAppUtils.existsAllAppGrayAppGroup(getEnvId(), appGroup)) {
                    showAllAppCancelGrayConfirm(appGroup);
                    break;
                }
                showCancelGrayConfirm();
                break;
            case BTN_REFRESH:
                // Refresh rebuilds the gray grid through GrayCapableView for the current cluster.
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * The same rebuild serves the refresh button and the gray tab, and is passed to the helper as
     * a callback when an operation finishes.
     */
    private void refresh() {
        GrayCapableView grayCapableView = new GrayCapableView(getView(), getEnvId());
        grayCapableView.setGrayCapableData();
    }

    private void showCancelGrayConfirm() {
        // The callback id "cancelGray" routes the Yes answer to cancelGray in confirmCallBack;
        // each confirm dialog below pairs with one branch there in the same way.
        this.getView().showConfirm("该操作将会终止灰度并回退到灰度前的版本，确认进行该操作？", MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("cancelGray", this));
    }

    private void showGrayFinishConfirm() {
        this.getView().showConfirm("该操作将会把灰度补丁正式应用到生产环境，确认进行该操作？", MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("finishGray", this));
    }

    private void showAllAppGrayFinishConfirm(String appGroup) {
        this.getView().showConfirm(String.format("该操作将会把全应用灰度补丁(版本标识：%s)正式应用到生产环境，确认进行该操作？", appGroup), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("allappreleasegray", this));
    }

    private void showAllAppCancelGrayConfirm(String appGroup) {
        this.getView().showConfirm(String.format("该操作将会终止全应用灰度(版本标识：%s)并回退到灰度前的版本，确认进行该操作？", appGroup),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("allappcancelgray", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only Yes does anything; callback ids are matched ignoring case.
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes == event.getResult()) {
            // The helper uses the gray row selected when the dialog closes, not when the button
            // was clicked.
            GrayOperationHelper operationHelper = createOperationHelper();
            if ("finishGray".equalsIgnoreCase(callBackId)) {
                releaseGray(operationHelper);
            } else if ("allappreleasegray".equalsIgnoreCase(callBackId)) {
                // The all-app and single finish paths call the same helper method; which apps are
                // affected depends on the cluster, product and app group the helper was built
                // with.
                releaseGrayBatch(operationHelper);
            } else if ("cancelGray".equalsIgnoreCase(callBackId)) {
                cancelGray(operationHelper);
            } else if ("allappcancelgray".equalsIgnoreCase(callBackId)) {
                cancelGrayBatch(operationHelper);
            }
        }
    }

    private GrayOperationHelper createOperationHelper() {
        // Reads the app group and product number from the selected gray row.
        int i = getSelectedGrayItem();
        String appGroup = (String) getModel().getValue("gappgroup", i);
        String prodNum = (String) getModel().getValue("gprodnum",i);
        return new GrayOperationHelper(getEnvId(), prodNum, appGroup);
    }

    private void cancelGrayBatch(GrayOperationHelper operationHelper) {
        try {
            // The progress tip after the try block is shown whether or not this call threw.
            operationHelper.cancelGray(this::refresh);
        } catch (Exception e) {
            log.error("all app cancel gray error.", e);
            this.getView().showErrorNotification("全应用取消灰度操作异常，" + e.getMessage());
        }
        this.getView().showTipNotification("正在执行全应用取消灰度操作，可以点击刷新按钮获获取灰度状态变化。", 10000);
    }

    private void releaseGrayBatch(GrayOperationHelper operationHelper) {
        try {
            // Unlike the cancel paths, this one returns after a failure, so the background tip
            // appears only when the call succeeds.
            operationHelper.releaseGray(this::refresh);
        } catch (Exception e) {
            log.error("执行灰度操作失败", e);
            this.getView().showErrorNotification("触发全应用完成灰度操作失败，" + e.getMessage());
            return;
        }
        this.getView().showTipNotification("已在后台执行全应用完成灰度流程，可点击刷新按钮获取灰度状态变化。", 10000);
    }

    private void cancelGray(GrayOperationHelper operationHelper) {
        try {
            // As in cancelGrayBatch, the tip follows the try block, so it appears after an error
            // notice too.
            operationHelper.cancelGray(this::refresh);
        } catch (Exception e) {
            log.error("cancel gray error.", e);
            this.getView().showErrorNotification("取消灰度操作异常，" + e.getMessage());
        }
        this.getView().showTipNotification("正在执行取消灰度操作，可以点击刷新按钮获获取灰度状态变化。", 10000);
    }

    private void releaseGray(GrayOperationHelper operationHelper) {
        try {
            // The tip is shown after the try block even when an exception was caught.
            operationHelper.releaseGray(this::refresh);
        } catch (Exception e) {
            log.error("release gray error.", e);
            this.getView().showErrorNotification("触发完成灰度操作失败," + e.getMessage());
        }
        this.getView().showTipNotification("已在后台执行完成灰度流程，可点击刷新按钮获取灰度状态变化。", 10000);
    }

    private int getSelectedGrayItem() {
        EntryGrid entryGrid = (EntryGrid) getControl(ENTITY_GRAY_CAPABLE);
        // When several rows are selected, only the first is used.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return -1;
        }
        return selectRows[0];
    }

    private long getEnvId() {
        // The custom parameter holds the id as a string; a missing or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        return Long.parseLong((String) getView().getFormShowParameter().getCustomParam("envId"));
    }

    private JSONObject grayUpgrade(long envId, List<Long> dcIds, String grayPatchRelativePath, String prodNum) {
        // Steps run in order: load the descriptor, validate, build the patch info, add the app
        // group and app ids, wrap it in gray upgrade parameters, then start the flow. A null
        // descriptor ends the run with a NullPointerException that includes the path.
        Kdpkgs kdpkgs = PatchXmlUtil.getKdpkgs(grayPatchRelativePath);
        Objects.requireNonNull(kdpkgs, String.format("get kdpkgs error, path = %s", grayPatchRelativePath));
        // The gray patch check is chained with a version check across the cluster's data centers;
        // anything validate() throws reaches the catch in itemClick.
        Validator validator = new GrayPatchValidator(envId, kdpkgs)
                .add(new VersionValidator(envId, dcIds, kdpkgs));
        validator.validate();
        // Data center ids are joined with commas, so ids 3 and 7 become "3,7".
        String dcIdStr = dcIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, grayPatchRelativePath, prodNum, dcIdStr, UpgradeUtil.grayExecuteUnitMap());
        // The upgrade data center is taken from the patch info before injection and copied onto
        // the upgrade parameters explicitly.
        String upgradeDC = patchInfo.getUpgradeDc();
        UpgradeUtil.injectGrayAppGroup(patchInfo, kdpkgs.getAppGroup(), GrayPatchXmlUtil.getAppIds(kdpkgs)); //注入appId和appGroup标识
        UpgradeParam upgradeParam = UpgradeParam.genGrayUpgradeParam(envId, patchInfo);
        upgradeParam.setUpgradeDc(upgradeDC);
        // Marks the upgrade as gray, as the existing remark says.
        upgradeParam.setUpgradeType(UpgradeType.GRAY.getCode()); //指定为灰度补丁升级
        return FlowControl.getFlowControl().grayUpgrade(upgradeParam);
    }

    private String getSelectedPatch() {
        // Returns the first selected patch row's relative path, or the empty string when no row is
        // selected.
        int[] selectRows = getPatchSelectRows();
        if(selectRows.length == 0) {
            return StringUtils.getEmpty();
        }
        return (String) getModel().getValue("relativepath", selectRows[0]);
    }

    private String getSelectedProd() {
        // Reads the product name from the same first selected row; the upgrade checks pass it as
        // the product number.
        int[] selectRows = getPatchSelectRows();
        if(selectRows.length == 0) {
            return StringUtils.getEmpty();
        }
        return (String) getModel().getValue("prodname", selectRows[0]);
    }

    private int[] getPatchSelectRows() {
        EntryGrid grid = getControl(ENTITY_PATCH);
        return grid.getSelectRows();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The gray tab shows finish, cancel and refresh, hides upgrade and reloads its grid. The
        // upgrade tab does the reverse without reloading. The history tab hides all four buttons
        // and loads history data.
        switch (tabKey) {
            case TAB_GRAY_CAPABLE:
                getView().setVisible(true, new String[] {BTN_FINISH_GRAY, BTN_CANCEL_GRAY, BTN_REFRESH});
                getView().setVisible(false, new String[] {BTN_GRAY_UPGRADE});
                refresh();
                break;
            case TAB_GRAY_UPGRADE:
                getView().setVisible(false, new String[] {BTN_FINISH_GRAY, BTN_CANCEL_GRAY, BTN_REFRESH});
                getView().setVisible(true, new String[] {BTN_GRAY_UPGRADE});
                break;
            case TAB_GRAY_HISTORY:
                getView().setVisible(false, BUTTON_ARR);
                GrayHistoryView grayHistoryView = new GrayHistoryView(getView(), getEnvId());
                grayHistoryView.setHistoryData();
                break;
            default:
                break;
        }
    }

    /**
     * 超链接监听
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Each field name maps to one action; clicks on any other field are ignored.
        String fieldName = event.getFieldName();
        if("gupdatelog".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            // The update id goes through String.valueOf before parsing, so it is read the same way
            // whether the model holds it as a number or as text.
            long updateId = Long.parseLong(String.valueOf(getModel().getValue("gupdateid", rowIndex)));
            UpgradeUtil.showUpgradeProgress(this.getView(), updateId);
        } else if ("ggraylog".equals(fieldName)){
            int rowIndex = event.getRowIndex();
            // Here the same column is cast straight to String and passed on unparsed.
            String updateId = (String) getModel().getValue("gupdateid", rowIndex);
            showGrayLog(updateId);
        } else if ("hgraylog".equals(fieldName)){
            int rowIndex = event.getRowIndex();
            // History rows carry their own update id column, hupdateid.
            String updateId = (String) getModel().getValue("hupdateid",rowIndex);
            showGrayLog(updateId);
        }
    }

    private void showGrayLog(String updateId){
        // Opens the gray log form as a modal window, passing the cluster id as a string and the
        // update id under the key "updateId".
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_gray_log");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("envId", String.valueOf(getEnvId()));
        fsp.setCustomParam("updateId",updateId);
        this.getView().showForm(fsp);
    }
}
