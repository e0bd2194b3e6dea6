/*
 * Drives the management centre's self-upgrade form. An uploaded patch zip is unpacked and placed
 * in the patch warehouse under mc-self-upgrade, on a local Windows path, an Nginx server or a
 * remote machine. showInfo then re-reads that patch and enables the update button only when
 * products are found. The update item checks the patch and any running upgrade before starting
 * FlowControl and opening the detail form. The unlock and log items handle a stuck lock and the
 * status list. Confirmations come back through confirmCallBack by callback id, and on close the
 * about page named by pageId is refreshed.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class MCSelfUpgradePlugin extends AbstractFormPlugin implements UploadListener {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCSelfUpgradePlugin.class);

    private static final String BTN_UPDATE = "update";

    /**
     * The current update id is appended to this prefix to form the unlock callback id, and
     * confirmCallBack strips the prefix to get it back.
     */
    private static final String UNLOCK_DETERMINE = "selfUpgradeUnlockDetermine";

    @Override
    public void registerListener(EventObject e) {
        // The toolbar supplies both item clicks and upload events, so it is registered for both.
        this.addItemClickListeners(new String[]{"toolbarap"});
        Toolbar bar = (Toolbar)this.getControl("toolbarap");
        bar.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Guests can neither start an upgrade nor upload a patch.
        if (UserUtils.isGuestUser()) {
            getView().setVisible(false, BTN_UPDATE, "uploadpatch");
        }
    }

    /**
     * Returns true or throws a KDException with code 609: one message when the patch XML cannot be
     * loaded or parsed, another when its structure is wrong.
     */
    private boolean validateMCPatch() {
        Kdpkgs kdpkgs;
        try {
            DocPathValue docPath = PatchXmlUtil.loadFileByPath("mc-self-upgrade");
            kdpkgs = JaxbUtils.xml2Bean(docPath.getDoc(), Kdpkgs.class);
        } catch (Exception e) {
            throw new KDException(new ErrorCode(String.valueOf(609), "获取自升级补丁异常，请检查补丁是否完整"), new Object [0]);
        }

        try {
            Set<Product> products = kdpkgs.getProducts();
            // The patch must hold exactly one product, and that product needs a non-empty app set
            // with an app named bos-mc. Each bare RuntimeException only signals failure to the
            // catch below, which turns it into the format error.
            if (products.size() != 1) {
                throw new RuntimeException();
            }

            Product product = products.iterator().next();
            if (CollectionUtils.isEmpty(product.getApp())) {
                throw new RuntimeException();
            }

            Set<App> apps = product.getApp();
            // 判断是否存在bos-mc
            if (apps.stream().noneMatch(app -> "bos-mc".equals(app.getName()))) {
                throw new RuntimeException();
            }

        } catch (Exception e) {
            throw new KDException(new ErrorCode(String.valueOf(609), "补丁格式错误，请上传正确的MC补丁"), new Object [0]);
        }

        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case BTN_UPDATE:
                // A running Cosmic environment upgrade blocks self-upgrade outright. A
                // self-upgrade already in progress only offers to show its progress through the
                // showSelfUpgradeDetail callback.
                if(UpgradeUtil.isCosmicUpdating()){
                    this.getView().showErrorNotification("当前有苍穹环境正在升级，无法进行自升级操作");
                    return;
                }
                // 若自升级正在进行
                if (UpgradeUtil.isSelfUpdating()){
                    this.getView().showConfirm("管理中心正在升级中，是否显示升级进度", MessageBoxOptions.YesNo, new ConfirmCallBackListener("showSelfUpgradeDetail", this));
                    return;
                }
                JSONObject status;
                try {
                    if (!this.validateMCPatch()) {
                        break;
                    }
                    // 初始化 完全重启参数
                    FlowControl.setIsCompleteSelfRestart(false);
                    Tools.addLog("mc_update_choice", "升级", "开始自升级");
                    // The self-upgrade environment id and the mc-self-upgrade directory name tell
                    // FlowControl which patch to apply.
                    UpgradeParam upgradeParam = new UpgradeParam(Constants.MC_SELF_ENV_ID, null, "mc-self-upgrade", null);
                    upgradeParam.setUpgradeType(UpgradeType.MC_SELF.getCode());

                    // The returned status JSON must carry updateId, which showSelfUpgradeDetail
                    // passes on to the detail form.
                    status = FlowControl.getFlowControl().defaultUpgrade(upgradeParam);

                } catch (Exception e) {
                    LOGGER.error("tryUpdate:", e);
                    // KDExceptions, such as those from validateMCPatch, become a notification; any
                    // other exception is logged and rethrown.
                    if (e instanceof KDException) {
                        this.getView().showErrorNotification(((KDException)e).getErrorCode().getMessage());
                        return;
                    }
                    throw e;
                }

                this.showSelfUpgradeDetail(status);
                break;
            case "selfupgradeunlock":

                String updateId = UpdateService.getCurrUpdateId(Constants.MC_SELF_ENV_ID);
                // 若获取不到分布式锁且获取不到updateId 证明无需解锁
                if(DLock.getLockInfo("bos/mc/upgrade-lock-" + Constants.MC_SELF_ENV_ID) == null
                        && StringUtils.isEmpty(updateId)){
                    this.getView().showTipNotification("此环境未被升级锁定，无需解锁。");
                    return;
                }
                // 确认后在回调中执行释锁 和改变升级状态操作
                this.getView().showConfirm(
                        "此环境正在进行升级，强制解锁可能会引发未知问题，请确认是否需要强制解锁。",
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(UNLOCK_DETERMINE + updateId, this));

                break;
            case "selfupgradelog":
                // 日志跳转 先关闭当前窗口，然后再关闭上一层，最后在其相邻的上一层打开日志列表
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("mc_upgrade_status");
                showParameter.setCustomParam("envIds",String.valueOf(Constants.MC_SELF_ENV_ID));
                // 先关闭当前窗口
                this.getView().close();
                // 再关闭上一层
                IFormView aboutView = this.getView().getParentView();
                aboutView.close();
                // 告知窗口 已经关闭
                this.getView().sendFormAction(aboutView);
                IFormView mainView = aboutView.getParentView();
                // 再在其相邻的上一层打开日志列表
                mainView.showForm(showParameter);
                // 告知窗口 已经展示form
                this.getView().sendFormAction(mainView);

                break;
            default:
                break;
        }

    }

    /**
     * The status object is passed on whole, and its updateId and the self-upgrade environment id
     * are also set as separate parameters for the modal detail form.
     */
    private void showSelfUpgradeDetail(JSONObject status) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mc_upgradedetail");
        showParameter.setCustomParam("status", status);
        showParameter.setCustomParam("updateId", status.getLong("updateId"));
        showParameter.setCustomParam("envId", Constants.MC_SELF_ENV_ID);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the patch description as soon as the form opens, so the update button state
        // matches the stored patch.
        this.showInfo();
    }

    @Override
    public void upload(UploadEvent evt) {
        // The same check as in beforeUpload is repeated here, so an upgrade that started in
        // between still blocks the import.
        if (UpgradeUtil.isUpdating(Constants.MC_SELF_ENV_ID)) {
            getView().showErrorNotification("当前正在进行自升级，无法导入补丁包");
            return;
        }

        // Progress moves through 50, 75 and 90 percent as the saving, copying and refresh stages
        // finish.
        this.getView().showProgressLoading(new LocaleString("正在上传"), 50);

        String url = (String) evt.getUrls()[0];
        String currentTime = String.valueOf((new Date()).getTime());
        // Each upload gets its own temp directory named by the current milliseconds. The zip is
        // saved there as temp.zip and unpacked into its mc-temp subfolder, for example
        // tmpdir/<millis>/mc-temp.
        String tempPath = System.getProperty("java.io.tmpdir") + File.separator + currentTime;
        String zipFile = tempPath + File.separator + "temp.zip";
        String unzipFolder = "mc-temp";
        String zipPath = tempPath + File.separator + unzipFolder;

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        UploadInfo uf = UploadFactory.self();
        // The try-with-resources closes PatchUpload whichever warehouse branch runs, and also when
        // an exception occurs.
        try (PatchUpload patchUpload = PatchUpload.create(uf)) {
            File tempFile = new MCFile(tempPath).getFile();
            tempFile.deleteOnExit();
            tempFile.mkdirs();

            File tmpZipFile = new MCFile(zipFile).getFile();
            FileUtils.saveFileByInputStream(cache.getInputStream(url), tmpZipFile);

            ZipUtils.unzip(tmpZipFile, zipPath, false);

            String patchWarehousePath = UploadUtils.getPatchWarehousePath();
            this.getView().showProgressLoading(new LocaleString("正在上传"), 75);

            // The backup directory name is mc-self-upgrade_ followed by the formatted date-time
            // with its hyphens removed.
            String bakDir = "mc-self-upgrade" + "_" + DateUtils.getInFormatDateTime().replace("-", "");
            if (Tools.isWindowsLoaclPath(patchWarehousePath)) {
                //本地Windows路径处理，已有补丁目录先改名备份
                String truePatchPath = Windows.getTruePath(patchWarehousePath);
                File mcPatchPath = new MCFile(truePatchPath + File.separator + "mc-self-upgrade").getFile();
                if (mcPatchPath.exists()) {
                    File file = new MCFile(truePatchPath + File.separator + bakDir).getFile();
                    // A failed rename is only logged, but commons-io moveDirectory throws when its
                    // destination already exists, so the import then ends in the catch below.
                    if (!mcPatchPath.renameTo(file)) {
                        LOGGER.info(String.format("Return false after file renamed：%s", file.getPath()));
                    }
                }

                org.apache.commons.io.FileUtils.moveDirectory(new MCFile(tempPath + File.separator + unzipFolder).getFile(), mcPatchPath);
            } else if (uf.isNginxServer()) {
                // The trailing slash is added first, so a warehouse path of /patches becomes
                // /patches/mc-self-upgrade/ rather than /patchesmc-self-upgrade/.
                if (!patchWarehousePath.endsWith("/")) {
                    patchWarehousePath += "/";
                }
                patchWarehousePath += "mc-self-upgrade" + "/";
                patchUpload.upload2Server(new MCFile(zipPath).getFile(), patchWarehousePath);
            } else {
                //上传到服务器
                Machine machine = UploadUtils.getPatchWarehouseMachine();
                if (!patchWarehousePath.endsWith("/")) {
                    patchWarehousePath += "/";
                }
                patchWarehousePath += "mc-self-upgrade" + "/";

                Tools.uploadLocalPath2RemoteDirectory(machine,zipPath,patchWarehousePath);
            }

            this.getView().showProgressLoading(new LocaleString("正在上传"), 90);
            // Re-reads the newly stored patch so the description and the update button reflect it.
            this.showInfo();
            this.getView().showSuccessNotification("补丁导入成功");
        } catch (Exception e) {
            // Hides loading before reporting the error. The exception message follows a colon only
            // when it is non-empty, otherwise the notification shows the bare prefix.
            getView().hideLoading();
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String errorMsg = e.getMessage();
            errorMsg = StringUtil.isEmpty(errorMsg) ? "" : ":" + errorMsg;
            this.getView().showErrorNotification("补丁导入出错" + errorMsg);
        }
    }

    /**
     * Parses the stored patch against the self-upgrade environment, limited to the product numbers
     * cosmic_mc and cosmic_bos. The update button is enabled only on the branch that finds at
     * least one product.
     */
    private void showInfo() {
        StringBuilder patchDescription = new StringBuilder();
        try {
            DocPathValue docPath = PatchXmlUtil.loadFileByPath("mc-self-upgrade");
            String productNumber = "cosmic_mc,cosmic_bos";
            Environment environment = UpgradeUtil.getEnv4Upgrade(Constants.MC_SELF_ENV_ID);
            AbstractXmlParser parser = PatchXmlUtil.getXmlParser(docPath, productNumber, null, environment);
            Map<String, ProductInfo> productInfos = parser.getProductInfo();

            if(productInfos == null || productInfos.size() == 0) {
                patchDescription.append("未检测到有可用升级产品");
                this.getView().setEnable(false, BTN_UPDATE);
            } else {
                StringBuilder productShowMsg = new StringBuilder();
                for(ProductInfo info : productInfos.values()){
                    // Builds name(version) entries joined by pipes, and the check below drops the
                    // trailing pipe. For example, products A 1.0 and B 2.0 give A(1.0)|B(2.0).
                    productShowMsg.append(info.getName()).append(String.format("(%s)",info.getVersion())).append('|');
                }
                if(productShowMsg.toString().endsWith("|")) {
                    productShowMsg = new StringBuilder(productShowMsg.substring(0, productShowMsg.length() - 1));
                }

                patchDescription.append(String.format("产品信息: %s%s", productShowMsg.toString(),"\n"));
                patchDescription.append(String.format("开发商: %s%s", parser.getIsv(), "\n"));

                patchDescription.append(String.format("补丁类型: %s%s", "MC标准补丁", "\n"));
                if(StringUtils.isNotEmpty(parser.getPatchDescription())) {
                    patchDescription.append(parser.getPatchDescription());
                }
                this.getView().setEnable(true, BTN_UPDATE);
            }
        } catch (Exception e1) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
            // Any failure while loading or parsing gives a description with the exception text
            // between the two fixed lines and disables the update button.
            patchDescription.append("无法获取有效补丁文件。").append(System.lineSeparator());
            if(StringUtils.isNotEmpty(e1.getMessage())){
                patchDescription.append(e1.getMessage());
            }
            patchDescription.append(System.lineSeparator()).append("请在官网获取MC补丁进行上传升级。");
            this.getView().setEnable(false, BTN_UPDATE);
        }
        // CRLF pairs and literal backslash-n sequences from the patch description both become real
        // newlines.
        this.getView().getModel().setValue("detail", patchDescription.toString().replaceAll("\r\n", "\n").replaceAll("\\\\n", "\n"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("showSelfUpgradeDetail".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // No detail page opens if the stored upgrade data is missing or lacks stat or
                // updateId.
                JSONObject json = JSON.parseObject(UpgradeUtil.getUpgradeData(Constants.MC_SELF_ENV_ID));
                if (Objects.isNull(json)) {
                    // 若状态数据为空则直接返回 不进入状态页
                    return;
                }
                String stat = (String) json.get("stat");
                Long updateId = (Long) json.get("updateId");
                // 状态或updateId 获取不到 则直接返回
                if(StringUtil.isEmpty(stat) || updateId == null){
                    return;
                }
                this.showSelfUpgradeDetail(json);
            }
        } else if(callBackId.startsWith(UNLOCK_DETERMINE)){
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // 释放环境的分布式锁
                DLock.forceUnlock(new String[]{"bos/mc/upgrade-lock-" + Constants.MC_SELF_ENV_ID});
                LOGGER.info("释放环境升级分布式锁成功");

                String updateId = callBackId.replace(UNLOCK_DETERMINE, "");

                try {
                    UpdateService.setUpgradeStatusFailed(updateId);
                    LOGGER.info("修改自升级状态成功");
                } catch (Exception e) {
                    LOGGER.error("change self upgrade status failure. updateId is {}", updateId, e);
                }
                // 记录日志
                Tools.addLog("mc_self_update","自升级解锁","升级锁定解除成功");
                this.getView().showSuccessNotification("升级锁定解除成功");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // pageId is present only when the form was opened from the about page, and that view may
        // already be gone.
        Object pageId = this.getView().getFormShowParameter().getCustomParam("pageId");
        if (Objects.isNull(pageId)) {
            return;
        }

        IFormView aboutView = this.getView().getView(pageId.toString());
        // 若关于页面不存在
        if (Objects.isNull(aboutView)) {
            return;
        }
        // 更新关于页面的显示
        aboutView.updateView();
        // Sends the about view's refresh to the client, since this view is the one being
        // processed.
        this.getView().sendFormAction(aboutView);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Blocks the upload while the self-upgrade environment is updating; otherwise shows the
        // first progress step at 5 percent.
        if (UpgradeUtil.isUpdating(Constants.MC_SELF_ENV_ID)) {
            this.getView().showErrorNotification("当前正在进行自升级，无法导入补丁包");
            return;
        }
        this.getView().showProgressLoading(new LocaleString("正在上传"), 5);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        try {
            // Waits one second before hiding the loading mask. An interruption restores the
            // thread's interrupt flag and is logged.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        this.getView().hideLoading();
    }
}
