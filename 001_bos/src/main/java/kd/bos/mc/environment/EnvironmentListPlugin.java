/*
 * Backs the cluster list form. It hides or shows toolbar items by user type and cluster
 * permissions, limits the rows that are listed, and fills each page with tenant counts and
 * upgrade-state overrides. Toolbar clicks publish cluster settings to Nacos or ZooKeeper, unlock
 * upgrades, and open history, broadcast, version and option forms. A patch upload or an upgrade
 * operation is checked first (in upload or beforeDoOperation) and then opens an upgrade form;
 * forms opened with the CCB_REFRESH close callback refresh the list. Confirm dialogs carry ids in
 * their callback id, and the unlock flow passes the cluster id through the page cache key
 * "upgrade-unlock-cache". For blue-green clusters, many actions switch to the green cluster id
 * when isExistGreenCluster returns a nonzero id.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.Constants;
import kd.bos.mc.auditlog.AuditLogTypeEnum;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.constant.UpgradeFlowConst;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.core.Marker;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.permit.PermissionService;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.permit.cache.PermCacheMrg;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.RedisService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.KdCloudOperationInfo;
import kd.bos.mc.upgrade.KdCloudOperationService;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeStateSender;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upload.PatchUploader;
import kd.bos.mc.upload.PatchUploaderFactory;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Markers;
import kd.bos.mc.utils.NacosHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.ZookeeperDeployHelper;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * mc_environment的列表
 *
 */
public class EnvironmentListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Action id set on every upgrade form's CloseCallBack in this class; closedCallBack acts only
     * on this id, reporting a failure from the returned map and then refreshing the list.
     */
    private static final String CCB_REFRESH = "refresh_env_list";
    /**
     * Key of the list control that every method reads the selected or focused rows from.
     */
    private static final String BILL_LIST = "billlistap";
    /**
     * Serves both as the delete toolbar key and as the confirm callback id that confirmCallBack
     * matches exactly to run deleteEnvironment.
     */
    private static final String BTN_DEL = "tbldel";
    private static final String BROADCAST_HISTORY = "broadcasthistory";
    private static final String BTN_MSG_BROADCAST = "msgbroadcast";
    private static final String BTN_VERSION_RECORD = "versionhistory";
    private static final String BUTTON_BAR_UPLOAD = "barupload";
    /**
     * Numbers of common_conf_entity records; deploy2Zk passes them to replaceRedisConfig so each
     * gets a connection string built from the cluster's matching Redis record.
     */
    private static final String REDIS_ALGO_KEY = "algo.storage.redis.url";
    private static final String REDIS_CACHE_KEY = "redis.serversForCache";
    private static final String REDIS_SESSION_KEY = "redis.serversForSession";
    /**
     * Selection tips used by upload when no row or more than one row is selected.
     */
    private static final String TIP_UPGRADE_EMPTY = "请选择需要升级的环境。";
    private static final String TIP_UPGRADE_MORE = "当前不支持多个环境同时升级。";

    /**
     * Fields passed to MCAduitLog.customOp in deleteEnvironment, so the soft delete records
     * changes to name, number and enable.
     */
    private static final String[] monitorFields = {"name", "number", "enable"};
    private static final Logger LOGGER = LoggerBuilder.getLogger(EnvironmentListPlugin.class);

    /**
     * Maps a cluster permission code to the toolbar keys that afterBindData shows again for a
     * normal user holding that permission. CLUSTER_VIEW maps to an empty array, so it reveals
     * nothing. The map is an anonymous HashMap subclass filled by an instance initializer, which
     * is why it declares a serialVersionUID.
     */
    private static final Map<String, String[]> PERM_KEY_MAP = new HashMap<String, String[]>() {
        private static final long serialVersionUID = -6782808986239573513L;

        {
            put(PermType.CLUSTER_VIEW.getCode(), new String[0]);
            put(PermType.CLUSTER_DELETE.getCode(), new String[]{BTN_DEL});
            put(PermType.CLUSTER_DEPLOY.getCode(), new String[]{"deploy2zk"});
            put(PermType.CLUSTER_UPDATE.getCode(), new String[]{"upgrade", "grayupgrade", "bgdeploy", "bizupgrade", "upgrade_datacenter", "barupload", "unlock"});
            put(PermType.CLUSTER_BROADCAST.getCode(), new String[]{BTN_MSG_BROADCAST, BROADCAST_HISTORY});
            put(PermType.CLUSTER_MODIFY.getCode(), new String[]{"editgreencluster", "bgclustertoggle"});
        }
    };


    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers both listeners on the toolbar; without them upload, beforeUpload and itemClick
        // would not receive toolbar events.
        Toolbar bar = (Toolbar) this.getControl("toolbarap");
        bar.addUploadListener(this);
        bar.addItemClickListener(this);
    }

    /**
     * 环境列表绑定后事件
     *
     * @param e 绑定事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // Guests lose a fixed set of items. Normal users first lose a wider set, then the items of
        // each permission they hold are shown again, so this hide-then-show order matters.
        // setBGButtonVisible runs last and can hide blue-green items again. Example: a normal user
        // with CLUSTER_UPDATE gets "bgdeploy" back, but if blue-green deploy is disabled,
        // setBGButtonVisible hides it again.
        super.afterBindData(e);
        if (UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, "tblnew", BTN_DEL, "deploy2zk", "upgrade", "upgrade_datacenter",
                    "barupload", "unlock", BTN_MSG_BROADCAST);
        }
        if (UserUtils.isNormalUser()) {
            this.getView().setVisible(Boolean.FALSE, "tblnew", BTN_DEL, "deploy2zk", "upgrade", "grayupgrade", "bgdeploy", "bizupgrade", "upgrade_datacenter",
                    "barupload", "unlock", BTN_MSG_BROADCAST, BROADCAST_HISTORY, "editgreencluster", "bgclustertoggle");
            List<String> clusterPermDetail = PermissionServiceHelper.getClusterPermDetail();
            // Keeps the map entries whose permission code appears in the user's cluster permission
            // detail and collects their key arrays. Each array is passed as a whole to setVisible.
            List<String[]> collect = PERM_KEY_MAP.entrySet().stream().filter(x -> clusterPermDetail.contains(x.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
            collect.forEach(s -> this.getView().setVisible(Boolean.TRUE, s));
        }
        //未启用蓝绿部署或访客用户时，不显示蓝绿操作按钮
        setBGButtonVisible();
        setNacosVisible();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A missing "chooseGreenCluster" parameter parses as false, so green clusters are filtered
        // out. When the parameter is "true", no filter is added at all, not even the permission
        // filter.
        boolean formBlueCluster = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("chooseGreenCluster"));
        if (!formBlueCluster) {
            //过滤环境列表中的绿集群
            e.addCustomQFilter(new QFilter("isgreencluster", "=", false));
            if (UserUtils.isNormalUser()) {
                List<Long> clusterPerm = PermissionServiceHelper.getClusterPerm();
                // Normal users see only the cluster ids returned as their cluster permissions.
                e.addCustomQFilter(new QFilter("id", "in", clusterPerm));
            }
        }
    }

    /**
     * 上传时向用户提示正在上传文件
     *
     * @param evt 上传事件
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Shows progress while the file is sent; upload raises it and finally hides it.
        this.getView().showProgressLoading(new LocaleString("正在上传 ..."), 5);

    }

    @Override
    public void upload(UploadEvent e) {
        // Runs these checks in order: exactly one row is selected, the user has upgrade
        // permission, and the target cluster is not upgrading. Each failure cancels the event and
        // hides the loading indicator before returning, so no dialog is left open.
        this.getView().showProgressLoading(new LocaleString("正在上传 ..."), 50);
        ListSelectedRowCollection list = getSelectedRowList();
        if (!isChoseListItem(list, TIP_UPGRADE_EMPTY, TIP_UPGRADE_MORE)) {
            e.setCancel(true);
            this.getView().hideLoading();
            return;
        }
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            e.setCancel(true);
            this.getView().showErrorNotification("当前用户无该集群的升级权限。");
            this.getView().hideLoading();
            return;
        }
        // For a blue-green cluster with a green cluster (nonzero id), the patch goes to the green
        // cluster. The updating check and the upgrade form below both use this switched id.
        Long envId = (Long) list.get(0).getPrimaryKeyValue();
        long greenClusterId = BGUtils.isExistGreenCluster(envId);
        if (greenClusterId != 0) {
            envId = greenClusterId;
        }
        if (UpgradeUtil.isUpdating(envId)) {
            e.setCancel(true);
            this.getView().showErrorNotification("环境正在升级中，无法上传补丁包，请升级结束后重试。");
            this.getView().hideLoading();
            return;
        }
        // Only the first uploaded URL is used. try-with-resources closes the uploader on success
        // and on failure. After uploading, the uploader decides between the gray-upgrade page and
        // the regular upgrade form for the same cluster.
        try (PatchUploader patchUploader = PatchUploaderFactory.get(envId, (String) e.getUrls()[0])) {
            patchUploader.upload(new PatchUploader.DefaultPatchUploadHook(this.getView()));
            if (patchUploader.isEnableGrayUpgrade()) {
                // 灰度相关
                UpgradeUtil.showGrayUpgrade(this, envId);
            } else {
                showUpgradeDetermine(envId);
            }
        } catch (Exception ex) {
            // UploadUtils turns the exception into the text the user sees, while the full stack
            // trace goes only to the log.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            String description = UploadUtils.uploadExceptionAnalysis(ex);
            this.getView().showErrorNotification(description);
            e.setCancel(true);
        } finally {
            // Runs on both the success and the exception path, so the progress set above never
            // stays on screen.
            this.getView().hideLoading();
        }
    }

    /**
     * 打包环境列表
     *
     * @param e
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Fills calculated columns for one page. Tenant counts come from a single query over the
        // page ids, and ids with no tenants get 0. The "enable" column is overridden with 3 when a
        // blue-green cluster's green cluster is in a blue-green upgrade, and with 2 when a
        // non-blue-green cluster is upgrading. A blue-green cluster without a green cluster keeps
        // its stored value.
        DynamicObjectCollection coll = e.getPageData();
        if (coll == null || coll.isEmpty()) {
            return;
        }

        // One query for the whole page instead of one query per row.
        Map<Long, Integer> clusterMap = getTenantCount4Env(coll);

        for (DynamicObject dyObj : coll) {
            long envId = dyObj.getLong("id");
            if (Objects.nonNull(clusterMap.get(envId))) {
                dyObj.set("tenantcount", clusterMap.get(envId));
            } else {
                dyObj.set("tenantcount", 0);
            }
            if (BGUtils.isBGDeploy(envId)) {
                long greenEnvId = BGUtils.isExistGreenCluster(envId);
                if (greenEnvId != 0 && BGUtils.isBGUpdating(greenEnvId)) {
                    dyObj.set("enable", 3);
                }
            } else {
                if (UpgradeUtil.isUpdating(envId)) {
                    dyObj.set("enable", 2);
                }
            }
        }


    }


    /**
     * 工具栏按钮点击事件
     *
     * @param evt 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Reads the selection once and passes it to each branch. Most branches show a message and
        // return early instead of using break, so the trailing break is reached only on success or
        // on the paths that finish normally.
        String itemKey = evt.getItemKey();
        BillList bill = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = bill.getSelectedRows();
        switch (itemKey) {
            //发布到nacos
            case "deploy2nacos":

                // Publishing to Nacos works on exactly one cluster. The empty and multiple cases
                // get different messages, checked in that order.
                if (list.isEmpty()) {
                    this.getView().showMessage("请选择要发布的环境。");
                    return;
                }
                if (list.size() > 1) {
                    this.getView().showTipNotification("该操作仅支持对单个集群执行，请确认");
                    return;
                }
                Long id = (Long) list.get(0).getPrimaryKeyValue();
                // A null result means the cluster has no usable Nacos record, so nothing is
                // published.
                DynamicObject nacos = EnvironmentService.getNacos(id);
                if (Objects.isNull(nacos)) {
                    this.getView().showTipNotification("该集群未配置有效的Nacos服务，请确认");
                    return;
                }
                try {
                    // The loading indicator is shown inside the try, so the finally block hides it
                    // whether deploy succeeds or throws.
                    this.getView().showLoading(new LocaleString("正在发布到Nacos..."));
                    new NacosHelper(nacos).deploy(id);
                    this.getView().showSuccessNotification("发布到Nacos成功");
                } catch (Exception e) {
                    this.getView().showErrMessage("发布到Nacos失败", ExceptionUtils.getExceptionStackTraceMessage(e));

                } finally {
                    this.getView().hideLoading();
                }

                break;
            // Publishes every selected cluster and, for blue-green clusters, also its green
            // cluster. Warnings are collected and shown together. The first failure returns at
            // once: clusters published before it stay published, and the summary log below is not
            // written.
            case "deploy2zk":
                if (list.isEmpty()) {
                    this.getView().showMessage("请选择要发布的环境。");
                    return;
                }
                boolean hasDeployPerm = PermissionServiceHelper.clusterDeploy();
                if (!hasDeployPerm) {
                    this.getView().showErrorNotification("当前用户无该集群的发布权限。");
                    return;
                }
                StringBuilder warnMsg = new StringBuilder();
                StringBuilder clusterNum = new StringBuilder();
                // 发布到zk之前清理相关实体缓存
                clearDataEntityCache();
                Object[] pkArray = list.getPrimaryKeyValues();
                if (Objects.isNull(pkArray) || pkArray.length == 0) {
                    this.getView().showMessage("请选择要发布的环境。");
                    return;
                }
                DynamicObject[] deployInfo = EnvironmentService.getDeployInfo(pkArray);
                for (DynamicObject clusterInfo : deployInfo) {
                    Long primaryKey = (Long) clusterInfo.getPkValue();
                    boolean isBgCluster = clusterInfo.getBoolean("bgcluster");
                    String clusterName = clusterInfo.getString("number");
                    // Collects "number," entries for the success log; the last comma is trimmed at
                    // the end.
                    clusterNum.append(clusterName).append(',');
                    try {
                        // deploy2Zk already notifies the user and writes the operation log before
                        // it rethrows; this catch adds the stack trace to the logger and stops the
                        // loop.
                        String warmMsg = deploy2Zk(clusterInfo);
                        warnMsg.append(warmMsg);
                    } catch (Exception e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        this.getView().showErrorNotification("发布环境(number=" + clusterName + ")失败--" + e.getMessage());
                        Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s失败", clusterName));
                        // 不管是不是蓝绿集群都不继续执行了
                        return;
                    }
                    if (isBgCluster) {
                        DynamicObject greenCluster = clusterInfo.getDynamicObject("greencluster");
                        if (greenCluster != null) {
                            String gClusterName = greenCluster.getString("number");
                            clusterNum.append(gClusterName).append(',');
                            // A non-empty result from checkBGSettings means the green cluster is
                            // not published and the text is added as a warning. Otherwise the
                            // green cluster is published, and the blue cluster's background-task
                            // flag is set to "true" and the green cluster's to "false".
                            String bgMsg = BGUtils.checkBGSettings(primaryKey);
                            // bgMsg为空，等于是可以执行绿集群的发布
                            if (StringUtils.isNotEmpty(bgMsg)) {
                                warnMsg.append(bgMsg);
                            } else {
                                try {
                                    String gWarmMsg = deploy2Zk(greenCluster);
                                    Tools.setBackgroundTask(primaryKey, "true");
                                    Tools.setBackgroundTask(greenCluster.getLong("id"), "false");
                                    warnMsg.append(gWarmMsg);
                                } catch (Exception e) {
                                    this.getView().showErrorNotification("发布环境(number=" + gClusterName + ")失败--" + e.getMessage());
                                    Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s失败", gClusterName));
                                    return;
                                }
                            }
                        }
                    }
                }
                // With no warnings, the success message is shown and the log lists the cluster
                // numbers. Example: "A,B," becomes "A,B". Otherwise, deploy2Zk has ended each
                // warning with a full-width semicolon; only the last one is replaced by a
                // full-width period before the warnings are shown and logged.
                if (StringUtil.isEmpty(warnMsg.toString())) {
                    this.getView().showSuccessNotification("发布成功");
                    if (clusterNum.toString().endsWith(",")) {
                        clusterNum = new StringBuilder(clusterNum.substring(0, clusterNum.length() - 1));
                    }
                    Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s成功", clusterNum.toString()));
                } else {
                    if (warnMsg.toString().endsWith("；")) {
                        warnMsg = new StringBuilder(warnMsg.substring(0, warnMsg.length() - 1));
                        warnMsg.append('。');
                    }
                    this.getView().showTipNotification(warnMsg.toString(), 10000);
                    Tools.addLog("mc_environment_entity", "发布", warnMsg.toString());
                }
                break;
            case "upgrade_datacenter":
            case "unlock":
                // Both keys need upgrade permission, checked before any selection check.
                boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
                if (!hasUpgradePerm) {
                    this.getView().showErrorNotification("当前用户无该集群的升级权限。");
                    return;
                }
                if ("upgrade_datacenter".equals(itemKey)) {
                    // 单环境的整体升级
                    ListSelectedRowCollection selectedRows = getSelectedRowList();
                    if (!isChoseListItem(list, "请选择需要升级的环境。", "当前不支持多个环境同时升级。")) {
                        return;
                    }
                    Long clusterId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                    //启用灰度升级的集群，只进行集群维度的升级
                    if (GrayAppUtils.enableGrayUpgrade(clusterId)) {
                        this.getView().showErrorNotification("该集群已启用灰度升级，请以集群维度进行升级。");
                        return;
                    }
                    //蓝绿发布方案
                    if (BGUtils.isBGDeploy(clusterId)) {
                        this.getView().showErrorNotification("该集群已配置蓝绿升级方案，请通过蓝绿方案升级。");
                        return;
                    }
                    showUpgradeDatacenter();
                } else {
                    // 解锁升级状态
                    String emptyMsg = "请选择需要升级解锁的环境。";
                    String largeSizeMsg = "[升级解锁]属于危险操作，不支持批量解锁，请选择一个需要解锁的环境执行操作。";
                    if (!isChoseListItem(list, emptyMsg, largeSizeMsg)) {
                        return;
                    }
                    // For blue-green clusters, the unlock targets the green cluster when one
                    // exists. The current update id is read for that same id, and unlock decides
                    // whether there is anything to release.
                    Long envId = (Long) list.get(0).getPrimaryKeyValue();
                    if (envId == null || envId <= 0) {
                        this.getView().showErrorNotification("无法获取此环境ID。");
                        return;
                    }
                    if (BGUtils.isBGDeploy(envId)) {
                        long greenEnvId = BGUtils.isExistGreenCluster(envId);
                        if (greenEnvId != 0) {
                            envId = greenEnvId;
                        }
                    }
                    String updateId = UpdateService.getCurrUpdateId(envId);
                    unlock(envId, updateId);
                }
                break;
            case "upgradelog":
                // 查看升级日志
                showUpgradeHistory(list);
                break;
            case BROADCAST_HISTORY:
                // Accepts any number of selected rows. The id string also holds each row's green
                // cluster id.
                if (!PermissionServiceHelper.clusterBroadcast()) {
                    this.getView().showErrorNotification("当前用户无该集群的消息广播权限。");
                    return;
                }
                String envIds = getSelectedItemPkStr(list);
                showBroadcastHistoryList(envIds);
                break;
            case BTN_VERSION_RECORD:
                // Version records need exactly one cluster; DataCenterService turns its id into
                // the id-to-name map the form receives.
                if (!isChoseListItem(list, "请选择需要查看版本记录的集群。", "不支持同时查看多个集群版本。")) {
                    return;
                }
                Map<Long, String> idNameMap = DataCenterService.getIdNameMap((Long) list.get(0).getPrimaryKeyValue());
                showVersionRecord(idNameMap);
                break;
            case "option":
                showUpgradeOption(list);
                break;
            default:
                break;
        }
    }


    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
        // Double-clicking opens the live upgrade progress. Blue-green clusters look at their green
        // cluster, because upgrades run there. No data, or a state other than "updating" in
        // showUpgradeProcess, means nothing opens.
        Long envId = (Long) e.getCurrentListSelectedRow().getPrimaryKeyValue();
        if (envId == null) {
            return;
        }
        if (BGUtils.isBGDeploy(envId)) {
            long greenEnvId = BGUtils.isExistGreenCluster(envId);
            if (greenEnvId != 0) {
                envId = greenEnvId;
            }
        }
        String result = UpgradeUtil.getUpgradeData(envId);
        if (StringUtil.isEmpty(result)) {
            return;
        }
        showUpgradeProcess(envId, result);
    }

    /**
     * 弹出窗口关闭回调，处理升级结果并刷新列表
     *
     * @param e 弹出关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Reacts only to forms opened with CCB_REFRESH. A returned map is read for "success", and
        // on failure its "msg" is shown, with a default text when it is blank. The list is
        // refreshed even when no map is returned.
        String actionId = e.getActionId();
        if (StringUtils.isNotEmpty(actionId) && actionId.equals(CCB_REFRESH)) {
            // 升级失败时提示错误信息，之后刷新列表
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>) returnData;
                boolean isSuccess = (boolean) result.get("success");
                if (!isSuccess) {
                    String msg = String.valueOf(result.get("msg"));
                    if (StringUtils.isBlank(msg)) {
                        msg = "升级异常，详情请查看日志。";
                    }
                    this.getView().showErrorNotification(msg);
                }
            }
            BillList list = this.getControl(BILL_LIST);
            list.refresh();
        }
    }

    /**
     * 确认框回调：升级解锁、删除集群、蓝绿集群切换
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.isEmpty(callBackId)) {
            return;
        }
        // Acts only on a Yes answer. Callback ids carry data as suffixes after a fixed prefix: the
        // update id for unlocking, the cluster id for blue-green toggling. Deletion uses the fixed
        // id BTN_DEL.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            if (callBackId.startsWith("upgrade-unlock-determine")) {
                // 弹窗界面点击确定，即进行解锁操作
                boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
                if (!hasUpgradePerm) {
                    this.getView().showErrorNotification("当前用户无该集群的升级权限。");
                    return;
                }
                unlockCluster(callBackId);
            } else if (callBackId.equals(BTN_DEL)) {
                boolean hasDelPerm = PermissionServiceHelper.clusterDelete();
                if (!hasDelPerm) {
                    this.getView().showErrorNotification("当前用户无该集群的删除权限。");
                    return;
                }
                // Any exception from deleteEnvironment, including its own check failures, becomes
                // an error notification. The operation log is written with either the success or
                // the failure text.
                String desc;
                try {
                    String s = deleteEnvironment();
                    desc = "删除集群" + s + "成功。";
                    this.getView().showSuccessNotification("删除集群成功。");
                } catch (Exception e) {
                    LOGGER.error("删除集群失败 --> ", e);
                    desc = "删除集群失败，" + e.getMessage();
                    this.getView().showErrorNotification("删除集群失败：" + e.getMessage());
                }
                Tools.addLog("mc_environment_entity", "删除", desc);
            } else if (callBackId.startsWith("execBGClusterToggle")) {
                // The cluster id is whatever follows the prefix. Example: "execBGClusterToggle42"
                // toggles cluster 42.
                String strClusterId = callBackId.replace("execBGClusterToggle", "");
                try {
                    BGUtils.execBGClusterToggle(Long.valueOf(strClusterId));
                    this.getView().showSuccessNotification("蓝绿集群切换成功。");
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            // After any confirmed action the selection is cleared and the list refreshed, so the
            // rows show the new state.
            BillList billList = this.getView().getControl(BILL_LIST);
            billList.clearSelection();
            billList.refresh();
        }
    }


    /**
     * 列表超链事件，点击 [租户数量] 显示所在环境包含的租户。
     *
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In lookup mode the list is used for picking, so hyperlink clicks keep their default
        // behavior.
        if (isLookUp()) {
            return;
        }
        String filedName = args.getHyperLinkClickEvent().getFieldName();
        if (filedName.equals("tenantcount")) {
            // Replaces the default link action with a new tab listing the tenants of the focused
            // cluster, passed as the string custom parameter "envId".
            args.setCancel(true);
            Long envId = (Long) ((BillList) this.getControl("billlistap")).getFocusRowPkId();
            if (envId == null) {
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillFormId("mc_tenants");
            showParameter.setCustomParam("envId", String.valueOf(envId));
            this.getView().showForm(showParameter);
        } else if ("number".equals(filedName) && UserUtils.isNormalUser() && !PermissionServiceHelper.clusterView()) {
            // Blocks opening the cluster record for a normal user who lacks cluster view
            // permission; other users and fields keep the default behavior.
            args.setCancel(true);
            getView().showTipNotification("当前用户无集群查看权，请联系管理员进行授权操作。");
        }
    }

    /**
     * 操作前实现
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            // Copy is allowed only for blue-green clusters. If a green cluster exists, the copy is
            // cancelled and that green cluster opens for editing instead, linked to the blue id.
            // Without one, the copy goes on normally.
            case "copy":
                Long clusterId = (Long) op.getListFocusRow().getPrimaryKeyValue();
                if (!BGUtils.isBGDeploy(clusterId)) {
                    this.getView().showErrorNotification("集群未启用蓝绿集群，不可进行此操作。");
                    e.setCancel(true);
                    return;
                }
                long greenClusterId = BGUtils.isExistGreenCluster(clusterId);
                if (greenClusterId != 0) {
                    e.setCancel(true);
                    showEnvironmentForm(greenClusterId, clusterId);
                }
                break;
            case "bgclustertoggle":
                // Only the selection is checked here. The blue-green checks and the confirm dialog
                // come in afterDoOperation.
                ListSelectedRowCollection selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows, "请选择需要切换的集群。", "不支持多个集群同时切换。")) {
                    e.setCancel(true);
                }
                break;
            case "upgrade":
            case "bgdeploy":
            case "bizupgrade":
            case "grayupgrade":
                // The four upgrade operations share one validator that decides by operation key
                // and blue-green setup.
                beforeDoUpgrade(operateKey, e);
                break;
            case "donothing":
                // The operation keyed "donothing" is the delete action: checks here, confirm in
                // afterDoOperation, and deletion in confirmCallBack, which checks permission
                // again.
                selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows, "请选择要删除的集群。", "不支持删除多个集群。")) {
                    e.setCancel(true);
                    return;
                }
                boolean hasDelPerm = PermissionServiceHelper.clusterDelete();
                if (!hasDelPerm) {
                    this.getView().showErrorNotification("当前用户无该集群的删除权限。");
                    e.setCancel(true);
                }

                break;
            case "msgbroadcast":
                // Broadcasting needs exactly one cluster plus broadcast permission; the page opens
                // in afterDoOperation.
                selectedRows = getSelectedRowList();
                if (!isChoseListItem(selectedRows, "请选择需要广播的集群。", "不支持多个集群同时广播。")) {
                    e.setCancel(true);
                    return;
                }
                boolean hasBroadCastPerm = PermissionServiceHelper.clusterBroadcast();
                if (!hasBroadCastPerm) {
                    this.getView().showErrorNotification("当前用户无该集群的消息广播权限。");
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Opens the form or dialog for operations that passed beforeDoOperation. The branches that
        // need one row read the selection again and quietly return unless exactly one row is
        // selected.
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "upgrade":
                // Plain upgrade uses the ALL model with GENERAL type.
                showUpgradeDetermine();
                break;
            // 灰度升级
            case "grayupgrade":
                showGrayUpgradeForm();
                break;
            case "bizupgrade":
                // Business-data upgrade uses the PRE_INS_DATA model; showUpgradeDetermine does not
                // switch to the green cluster for this type.
                showUpgradeDetermine(UpgradeModel.PRE_INS_DATA, UpgradeType.BUSINESS_DATA);
                break;
            case "bgdeploy":
                ListSelectedRowCollection list = getSelectedRowList();
                if (list == null || list.size() != 1) {
                    return;
                }
                // Blue-green deploy uses the META model with BLUE_GREEN type, which makes
                // showUpgradeDetermine target the green cluster.
                showUpgradeDetermine(UpgradeModel.META, UpgradeType.BLUE_GREEN);
                break;
            case "bgclustertoggle":
                list = getSelectedRowList();
                if (list == null || list.size() != 1) {
                    return;
                }
                // The selection is cleared before the checks, so it is gone even when a check
                // fails. Settings are checked first, then whether the green cluster is in a
                // blue-green upgrade. Only then is confirmation asked, with the cluster id
                // appended to the callback id.
                Long clusterId = (Long) list.get(0).getPrimaryKeyValue();
                BillList bill = this.getControl(BILL_LIST);
                bill.clearSelection();
                if (!BGUtils.isBGDeploy(clusterId)) {
                    this.getView().showErrorNotification("集群未配置蓝绿升级信息，无法进行蓝绿集群切换。");
                    return;
                }
                // 校验蓝绿配置，以及是否正在进行蓝绿升级
                String msg = BGUtils.checkBGSettings(clusterId);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                } else if (BGUtils.isBGUpdating(BGUtils.isExistGreenCluster(clusterId))) {
                    this.getView().showErrorNotification("环境正在执行蓝绿升级，不允许执行蓝绿切换。");
                } else {
                    this.getView().showConfirm("确定要切换蓝绿集群吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("execBGClusterToggle" + clusterId, this));
                }
                break;
            case "donothing":
                // The fixed BTN_DEL callback id sends the Yes answer to the delete branch of
                // confirmCallBack.
                this.getView().showConfirm("确定要删除该集群吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTN_DEL, this));
                break;
            case "msgbroadcast":
                list = getSelectedRowList();
                if (list == null || list.size() != 1) {
                    return;
                }
                // The selected id is passed as the "envId" parameter of the broadcast modal.
                showMessageBroadCastPage((Long) list.get(0).getPrimaryKeyValue());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        if (customParams != null && customParams.containsKey("iscopy")) {
            // The cast requires "iscopy" to hold a Boolean; the page id is unboxed as a long for
            // the new form.
            boolean isCopy = (boolean) customParams.get("iscopy");
            // 复制时拿到原始环境id 设置自定义属性 用于开新单界面时获取原始环境信息
            if (isCopy) {
                long originalPkId = (long) e.getParameter().getPkId();
                e.getParameter().setCustomParam("originalPkId", originalPkId);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles the client's "uploadResultOfCommon" event, whose arguments are JSON. Only an
        // "error" status is acted on: the loading indicator is hidden and the file name and
        // description are shown.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("uploadResultOfCommon".equals(eventName) && StringUtils.isNotEmpty(eventArgs)) {
            JSONObject jObj = JSON.parseObject(eventArgs);
            if ("error".equals(jObj.getString("status"))) {
                this.getView().hideLoading();
                this.getView().showErrorNotification(String.format("文件[%s]上传失败: %s", jObj.getString("name"), jObj.getString("description")));
            }
        }
    }

    /**
     * 未启用蓝绿部署或访客用户时，不显示蓝绿操作按钮
     */
    private void setBGButtonVisible() {
        // Also runs for users whose permissions re-showed these items in afterBindData, so
        // disabled blue-green deploy or a guest user always ends with them hidden.
        if (!BGUtils.enableBGDeploy() || UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, "editgreencluster", "bgclustertoggle", "bgdeploy", "bizupgrade", "bgcluster");
        }
    }

    /**
     * 获取列表勾选环境的ids, 以逗号分隔
     *
     * @param list
     * @return
     */
    private String getSelectedItemPkStr(ListSelectedRowCollection list) {
        // Builds a comma-joined id list with each selected id followed by its green cluster id, if
        // any. Example: rows 10 and 20, where 10 has green cluster 11, give "10,11,20".
        List<String> envIds = new ArrayList<>(list.size());
        for (ListSelectedRow row : list) {
            String envId = String.valueOf(row.getPrimaryKeyValue());
            if (StringUtils.isNotBlank(envId)) {
                envIds.add(envId);
            }
            // 同时带上对应绿集群的id
            long greenClusterId = BGUtils.isExistGreenCluster(Long.valueOf(envId));
            if (greenClusterId != 0) {
                envIds.add(String.valueOf(greenClusterId));
            }
        }
        return String.join(",", envIds);
    }

    /**
     * Returns true only when exactly one row is selected; otherwise it shows the matching tip and
     * returns false, leaving cancellation to the caller.
     */
    private boolean isChoseListItem(ListSelectedRowCollection list, String emptyNotify, String largeSizeNotify) {
        if (list.isEmpty()) {
            this.getView().showTipNotification(emptyNotify);
            return false;
        } else if (list.size() > 1) {
            this.getView().showTipNotification(largeSizeNotify);
            return false;
        }
        return true;
    }

    /**
     * Deletes softly. It reloads the selected cluster, refuses when it is missing, upgrading or
     * still has usable tenants, then sets enable to "0" and adds a timestamp to name and number.
     * The audit hook marks the entry as a delete before saving. After the save, the cluster's
     * permissions are cleaned. It returns the name read before renaming, which the caller puts
     * into its log text.
     */
    private String deleteEnvironment() {
        BillList bill = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = bill.getSelectedRows();
        Object pk = list.get(0).getPrimaryKeyValue();
        Long envId = Long.valueOf(String.valueOf(pk));
        // 重新加载集群数据
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        if (Objects.isNull(env)) {
            throw new IllegalArgumentException("当前集群数据不存在。");
        }
        //判断集群处于升级中 无法删除
        if (UpgradeUtil.isUpdating(envId)) {
            throw new UpdateException("当前集群正在升级中，无法删除。");
        }
        //判断是否存在可用租户 存在则无法删除
        if (EnvironmentService.containsTenant(envId)) {
            throw new IllegalArgumentException("当前集群下存在可使用租户，请删除租户后再删除集群。");
        }
        env.set("enable", "0");
        // 名称和编码追加时间戳
        String timeStamp = DateUtils.getTime().replace(":", "");
        int nameMaxLength = 100;
        int numbMaxLength = 60;
        String envNumb = env.getString("name");
        env.set("name", append(env.getString("name"), nameMaxLength, timeStamp));
        env.set("number", append(env.getString("number"), numbMaxLength, timeStamp));
        MCAduitLog.customOp(new DynamicObject[]{env}, false, true, null, (aduitLog -> {
            // 在删除的时候设置审计日志的修改内容
            aduitLog.setOpname(AuditLogTypeEnum.DEL.getCode());
            aduitLog.setModifycontent("删除");
            return aduitLog;
        }), monitorFields);
        SaveServiceHelper.save(new DynamicObject[]{env});
        List<Long> ids = new ArrayList<>();
        ids.add(envId);
        PermissionService.cleanClusterPerm(ids);
        return envNumb;
    }


    /**
     * Appends the suffix and cuts the end of origin so the result fits maxLength. Example with max
     * 100 and a 6-char suffix: a 50-char origin gives 56 chars. A 95-char origin gives diff 5 and
     * keeps 94 chars, total 100. A 102-char origin gives diff -2 and keeps 94 chars, also 100.
     */
    private String append(String origin, int maxLength, String appendStr) {
        if (origin.length() < maxLength - appendStr.length()) {
            return origin + appendStr;
        }
        int diff = maxLength - origin.length();
        return origin.substring(0, origin.length() - (appendStr.length() - diff)) + appendStr;
    }

    /**
     * Reads the cluster id that unlock stored in the page cache. Inside one try, it releases the
     * external cloud platform's application lock (only for clusters using it), force-releases the
     * restart marker and sends the end-of-update state. Any exception there is only logged, so the
     * distributed-lock release and status update below still run.
     */
    private void unlockCluster(String callBackId) {
        String envId = this.getPageCache().get("upgrade-unlock-cache");
        //尝试解除金蝶云平台的应用锁定
        try {
            long clusterId = Long.parseLong(envId);
            Environment env = EnvironmentService.getEnvironment(clusterId);
            if (env != null && env.getIsusekdcloud()) {
                HashMap<String, KdCloudOperationInfo> operations = KdCloudOperationService.getKdCloudOperationService().loadKdCloudOperationsInfo(env);
                KdCloudOperationService.getKdCloudOperationService().unlockCluster(operations, null);
                LOGGER.info("解除金蝶云平台的应用锁定成功");
            }
            Marker marker = Markers.restartMarker(clusterId);
            marker.forceRelease();
            UpgradeStateSender sender = new UpgradeStateSender(clusterId);
            sender.endUpdate();
        } catch (Exception e) {
            LOGGER.info("尝试解除金蝶云平台的应用锁定失败");
            Tools.addLog("mc_environment_entity", "升级解锁", "尝试解除金蝶云平台的应用锁定失败。");
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));

        }

        // 集群级别的锁定解锁
        DLock.forceUnlock(new String[]{"bos/mc/upgrade-lock-" + envId});
        LOGGER.info("释放环境升级分布式锁成功");
        // The upgrade id is the callback id's suffix. Example: "upgrade-unlock-determine123" marks
        // upgrade 123 as failed; an empty suffix passes an empty id.
        String upgradeId = callBackId.replace("upgrade-unlock-determine", "");
        UpdateService.setUpgradeStatusFailed(upgradeId);
        LOGGER.info("升级锁定解除成功");
        this.getView().showTipNotification("升级锁定解除成功");
        Tools.addLog("mc_environment_entity", "升级解锁", "升级锁定解除成功。");
    }


    /**
     * 显示消息广播记录列表
     *
     * @param envIds 环境id，多个以逗号分隔
     */
    private void showBroadcastHistoryList(String envIds) {
        // Opens the broadcast history list in a new tab; the receiving list gets the ids as one
        // comma-separated string.
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("broadcast_history");
        lsp.setCustomParam("envIds", envIds);
        this.getView().showForm(lsp);
    }

    private void showMessageBroadCastPage(Long envId) {
        // Opens the broadcast page as a modal for one cluster, passed as a Long "envId".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("message_broadcast");
        showParameter.setCustomParam("envId", envId);
        this.getView().showForm(showParameter);
    }

    /**
     * Used after a patch upload. If the cluster is the current green cluster, the upgrade is META
     * with BLUE_GREEN type; otherwise ALL with GENERAL. The useNewUpgrade system property defaults
     * to "true"; any other value selects the older window, where a failed patch-info read only
     * logs and leaves the version list null.
     */
    private void showUpgradeDetermine(long envId) {
        UpgradeModel upgradeModel = UpgradeModel.ALL;
        UpgradeType upgradeType = UpgradeType.GENERAL;
        if (BGUtils.isCurrentGreen(envId)) {
            upgradeModel = UpgradeModel.META;
            upgradeType = UpgradeType.BLUE_GREEN;
        }
        boolean useNewUpgrade = Boolean.parseBoolean(System.getProperty("useNewUpgrade", "true"));
        if (!useNewUpgrade) {
            List<JSONObject> allVersion = null;
            try {
                allVersion = UpgradeUtil.getAllPatchInfo(envId);
            } catch (KDException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
            showUpgradeWindow(envId, allVersion, existsSepPatch, upgradeModel, upgradeType);
        } else {
            showNewUpgradeWindow(envId, upgradeModel, upgradeType);
        }

    }

    private void showVersionRecord(Map<Long, String> idNameMap) {
        // Shows the version-record modal with the id-to-name map as a custom parameter.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("idNameMap", idNameMap);
        fsp.setFormId("mc_version_record");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Default upgrade form, used by the plain "upgrade" operation.
     */
    private void showUpgradeDetermine() {
        showUpgradeDetermine(UpgradeModel.ALL, UpgradeType.GENERAL);
    }

    private void showUpgradeWindow(Long envId, List<JSONObject> allVersion, boolean existsSepPatch, UpgradeModel upgradeModel, UpgradeType upgradeType) {
        // The older upgrade window needs at least one enabled data center; otherwise only an error
        // is shown. The ids are passed comma-joined, and closing the modal triggers the
        // CCB_REFRESH handling.
        Set<String> dcIds = EnvironmentService.getEnableDcIds(envId);
        if (dcIds == null || dcIds.isEmpty()) {
            this.getView().showErrorNotification("该集群无启用的数据中心。");
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("mc_update_choice");
            showParameter.setCustomParam("envId", envId);
            showParameter.setCustomParam("versions", allVersion);
            showParameter.setCustomParam("isRestartEnv", Boolean.TRUE);
            showParameter.setCustomParam("datacenters", String.join(",", dcIds));
            showParameter.setCustomParam("existsSepPatch", existsSepPatch);
            showParameter.setCustomParam("upgradeModel", upgradeModel);
            showParameter.setCustomParam("upgradeType", upgradeType.getCode());
            showParameter.setCloseCallBack(new CloseCallBack(this, CCB_REFRESH));
            this.getView().showForm(showParameter);
        }
    }

    private void showNewUpgradeWindow(long envId, UpgradeModel upgradeModel, UpgradeType upgradeType) {
        // 需要发布的数据中心ID
        JSONObject dcInfo = EnvironmentService.getEnableDcInfo(envId);
        if (dcInfo.isEmpty()) {
            this.getView().showErrorNotification("该集群无启用的数据中心。");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("envId", envId);
        parameter.setCustomParam("upgradeMode", upgradeModel);
        parameter.setCustomParam("upgradeType", upgradeType.getCode());
        // fastjson needs the anonymous TypeReference to read the value as a Set of strings rather
        // than a raw JSON array.
        Set<String> dcIds = dcInfo.getObject("dcIds", new TypeReference<Set<String>>() {
        });
        parameter.setCustomParam("allDcIds", String.join(",", dcIds));
        parameter.setCustomParam("dcVersions", dcInfo.getJSONObject("dcVersions"));
        parameter.setCloseCallBack(new CloseCallBack(this, CCB_REFRESH));
        this.getView().showForm(parameter);
    }

    /**
     * 显示升级可选的数据中心，从中选择一个数据中心后，开始进行升级
     */
    private void showUpgradeDatacenter() {
        // Data-center upgrade of one cluster. A failed version read is ignored, and a missing or
        // empty version list stops the flow only when no sep patch exists, so the modal can open
        // with null versions. The cluster's isusekdcloud flag is loaded for the form, and the type
        // is passed as the enum itself.
        ListSelectedRowCollection list = getSelectedRowList();
        if (list == null || list.size() != 1) {
            return;
        }
        //单环境的多数据中心的升级
        Long envId = (Long) list.get(0).getPrimaryKeyValue();
        if (envId == null || envId <= 0) {
            this.getView().showErrorNotification("无法获取此环境ID。");
            return;
        }
        List<JSONObject> allVersion = null;
        boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
        try {
            allVersion = UpgradeUtil.getUpgradeAllVersion(envId);
        } catch (KDException ignored) {
        }
        if (allVersion == null || allVersion.isEmpty()) {
            // 存在sep补丁时仍显示升级窗口
            if (!existsSepPatch) {
                this.getView().showErrorNotification("无可用升级包。");
                return;
            }
        }

        DynamicObject d = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "isusekdcloud", new QFilter[]{new QFilter("id", "=", envId)});

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mc_upgrade_optional");
        showParameter.setCustomParam("envId", envId);
        showParameter.setCustomParam("versions", allVersion);
        showParameter.setCustomParam("isUseKdCloud", d.getBoolean("isusekdcloud"));
        showParameter.setCustomParam("existsSepPatch", existsSepPatch);
        showParameter.setCustomParam("upgradeType", UpgradeType.GENERAL);
        showParameter.setCloseCallBack(new CloseCallBack(this, CCB_REFRESH));
        this.getView().showForm(showParameter);
    }

    /**
     * 显示灰度升级选集群，从中选择一个集群后，开始进行升级
     */
    private void showGrayUpgradeForm() {
        // Opens the gray-upgrade page for the single selected cluster; a missing or non-positive
        // id shows an error instead.
        ListSelectedRowCollection list = getSelectedRowList();
        if (list == null || list.size() != 1) {
            return;
        }
        //单环境的 灰度升级
        Long envId = (Long) list.get(0).getPrimaryKeyValue();
        if (envId == null || envId <= 0) {
            this.getView().showErrorNotification("无法获取此环境ID。");
            return;
        }

        UpgradeUtil.showGrayUpgrade(this, envId);
    }

    /**
     * 初步判断操作的集群是否可以升级
     *
     * @param upgradeModel 升级模型
     */
    private void showUpgradeDetermine(UpgradeModel upgradeModel, UpgradeType upgradeType) {
        // Gray upgrade overrides the requested model and type: such clusters always go to the gray
        // page. For BLUE_GREEN type the green cluster is the target when one exists. In the older
        // flow, a version-read failure or empty version list stops with an error unless a sep
        // patch exists. Example: a read failure with a sep patch still opens the window with null
        // versions.
        ListSelectedRowCollection list = getSelectedRowList();
        if (list == null || list.size() != 1) {
            return;
        }
        Long envId = (Long) list.get(0).getPrimaryKeyValue();
        if (envId == null || envId <= 0) {
            this.getView().showErrorNotification("无法获取此环境ID。");
            return;
        }
        //启用了灰度升级的跳转灰度升级页面
        if (GrayAppUtils.enableGrayUpgrade(envId)) {
            UpgradeUtil.showGrayUpgrade(this, envId);
        } else {
            if (StringUtils.equals(upgradeType.getCode(), UpgradeType.BLUE_GREEN.getCode())) {
                long greenEnvId = BGUtils.isExistGreenCluster(envId);
                if (greenEnvId != 0) {
                    envId = greenEnvId;
                }
            }
            boolean useNewUpgrade = Boolean.parseBoolean(System.getProperty("useNewUpgrade", "true"));
            if (!useNewUpgrade) {
                List<JSONObject> allVersion = null;
                boolean existsSepPatch = PatchXmlUtil.existsSepPatch();
                try {
                    allVersion = UpgradeUtil.getUpgradeAllVersion(envId);
                } catch (KDException e) {
                    // 存在sep补丁时仍显示升级窗口
                    if (!existsSepPatch) {
                        this.getView().showErrorNotification(e.getErrorCode().getMessage());
                        return;
                    }
                }
                if (CollectionUtils.isEmpty(allVersion) && !existsSepPatch) {
                    this.getView().showErrorNotification("无可用升级包。");
                    return;
                }
                showUpgradeWindow(envId, allVersion, existsSepPatch, upgradeModel, upgradeType);
            } else {
                showNewUpgradeWindow(envId, upgradeModel, upgradeType);
            }
        }
    }

    /**
     * Opens upgrade history in a new tab. Several rows pass their ids as "clusterIds". One
     * blue-green row passes the blue and green ids, including 0 when no green cluster exists. One
     * other row passes id, name, number and service URL from the cache. With no rows, the form
     * opens without cluster parameters.
     */
    private void showUpgradeHistory(ListSelectedRowCollection list) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mc_upgrade_history");
        int size = list.size();
        if (size > 1) {
            List<Long> clusterIds = list.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
            parameter.setCustomParam("clusterIds", clusterIds);
        } else if (size == 1) {
            Long envId = (Long) list.get(0).getPrimaryKeyValue();
            if (BGUtils.isBGDeploy(envId)) {
                long greenEnvId = BGUtils.isExistGreenCluster(envId);
                List<Long> clusterIds = Lists.newArrayList(envId, greenEnvId);
                parameter.setCustomParam("clusterIds", clusterIds);
            } else {
                String selectProperties = String.join(",", "id", "name", "number", "serviceurl");
                DynamicObject cluster = BusinessDataServiceHelper.loadSingleFromCache(envId, "mc_environment_entity", selectProperties);
                if (cluster != null) {
                    parameter.setCustomParam("clusterId", cluster.getLong("id"));
                    parameter.setCustomParam("cluster_name", cluster.getString("name"));
                    parameter.setCustomParam("cluster_number", cluster.getString("number"));
                    parameter.setCustomParam("service_url", cluster.getString("serviceurl"));
                }
            }
        }
        this.getView().showForm(parameter);
    }

    private void showEnvironmentForm(Long clusterId, long origrialPkId) {
        // Opens the given cluster, here a green cluster, for editing, and passes the blue
        // cluster's id as "originalPkId".
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setPkId(clusterId);
        bsp.setFormId("mc_environment_entity");
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.EDIT);
        bsp.setBillStatus(BillOperationStatus.EDIT);
        bsp.setCustomParam("originalPkId", origrialPkId);
        this.getView().showForm(bsp);
    }

    /**
     * redis扩展属性中查询替换对应配置的值
     *
     * @param extendsConfig 环境的扩展配置
     * @param redisObj      用于生成连接串的redis配置
     */
    private void replaceRedisConfig(String key, DynamicObjectCollection extendsConfig, DynamicObject redisObj) {
        // Removes every entry row whose config property number equals the key, then adds one row
        // pointing at that config record with a fresh connection string, so each key ends up in
        // exactly one row. The rows change only in memory on the collection passed in.
        DynamicObject algoCommon = BusinessDataServiceHelper.loadSingle("common_conf_entity", "number", new QFilter[]{new QFilter("number", "=", key)});
        extendsConfig.removeIf(conf -> conf.getDynamicObject("confproperty").getString("number").equals(key));
        DynamicObject confObj = extendsConfig.addNew();
        confObj.set("confproperty", algoCommon);
        String connection = RedisConnectionComposer.getConnection(redisObj, true);
        confObj.set("value", connection);
    }

    /**
     * 发布集群配置到zookeeper，返回发布时的警告信息
     */
    private String deploy2Zk(DynamicObject clusterInfo) {
        // Reads connection fields from the loaded cluster. A trailing slash is removed from the
        // root path. Only when both user name and password are present is the root path plus
        // credentials appended to the URL, with the decoded password. Example: URL "h:2181", root
        // "/kd/", user "u" gives "h:2181/kd/?user=u&password=…".
        String clusterName = clusterInfo.getString("number");
        String zkUrl = clusterInfo.getString("zkurl");
        String zkRootPath = clusterInfo.getString("zkrootpath");
        String zkUsername = clusterInfo.getString("zkusername");
        String zkPassword = clusterInfo.getString("zkpassword");
        DynamicObjectCollection configs = clusterInfo.getDynamicObjectCollection("entryentity");
        String warnMsg = "";
        if (zkRootPath.endsWith("/")) {
            zkRootPath = zkRootPath.substring(0, zkRootPath.length() - 1);
        }
        if (StringUtils.isNotEmpty(zkUsername) && StringUtils.isNotEmpty(zkPassword)) {
            zkUrl = zkUrl + zkRootPath + "/?user=" + zkUsername + "&password=" + Encrypters.decode(zkPassword);
        }
        DynamicObject redisAlgo = clusterInfo.getDynamicObject("redisalgo");
        DynamicObject redisCache = clusterInfo.getDynamicObject("rediscache");
        DynamicObject redisSession = clusterInfo.getDynamicObject("redissession");
        boolean isGreenCluster = clusterInfo.getBoolean("isgreencluster");
        // For a green cluster the three Redis records are loaded again by id, with 0 standing for
        // a missing reference, instead of using the objects held by the loaded cluster.
        if (isGreenCluster) {
            // 绿集群重新查询对应的redis配置
            long redisAlgoId = 0L;
            if (Objects.nonNull(redisAlgo)) {
                redisAlgoId = redisAlgo.getLong("id");
            }
            long redisCacheId = 0L;
            if (Objects.nonNull(redisCache)) {
                redisCacheId = redisCache.getLong("id");
            }
            long redisSessionId = 0L;
            if (Objects.nonNull(redisSession)) {
                redisSessionId = redisSession.getLong("id");
            }
            redisAlgo = RedisService.queryOne(redisAlgoId);
            redisCache = RedisService.queryOne(redisCacheId);
            redisSession = RedisService.queryOne(redisSessionId);
        }
        // Each present Redis record overwrites its config key in the entry collection before
        // publishing; nothing in this method saves these changes.
        if (Objects.nonNull(redisAlgo)) {
            replaceRedisConfig(REDIS_ALGO_KEY, configs, redisAlgo);
        }
        if (Objects.nonNull(redisCache)) {
            replaceRedisConfig(REDIS_CACHE_KEY, configs, redisCache);
        }
        if (Objects.nonNull(redisSession)) {
            replaceRedisConfig(REDIS_SESSION_KEY, configs, redisSession);
        }
        try {
            DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(clusterName, zkUrl, zkRootPath);
            ZookeeperDeployHelper deployService = new ZookeeperDeployHelper(defaultZookeeperSender, configs);
            // Returns the sender's warning ended by a full-width semicolon, or an empty string;
            // itemClick joins these and trims the last separator.
            String warn = deployService.deployToZookeeper();
            if (StringUtils.isNotEmpty(warn)) {
                warnMsg = warnMsg + warn + "；";
            }
            return warnMsg;
        } catch (KDException e) {
            LOGGER.error(e.getErrorCode().getMessage());
            this.getView().showErrorNotification("发布环境(number=" + clusterName + ")失败--" + e.getErrorCode().getMessage());
            Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s失败", clusterName));
            throw e;
        } catch (Exception e) {
            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(errorStack);
            this.getView().showErrorNotification("发布环境(number=" + clusterName + ")失败--" + e.getMessage());
            Tools.addLog("mc_environment_entity", "发布", String.format("发布集群%s失败", clusterName));
            throw e;
        }
    }

    private ListSelectedRowCollection getSelectedRowList() {
        BillList bill = this.getControl(BILL_LIST);
        // Reads the selection of the list control fresh on each call.
        return bill.getSelectedRows();
    }

    /**
     * 根据租户中的归属集群获取每个环境的租户数量
     *
     * @param coll 环境列表的数据集合
     * @return key: 环境id values: 该环境下租户的数量
     */
    private Map<Long, Integer> getTenantCount4Env(DynamicObjectCollection coll) {
        // Queries tenants whose cluster is among the page ids; normal users count only tenants in
        // their permitted tenant ids. Example: tenant rows with clusters 5, 5, 7 give {5=2, 7=1}.
        // Clusters with no tenants are left out, and beforePackageData shows them as 0.
        Map<Long, Integer> clusterMap = new HashMap<>();
        List<Object> envIds = coll.stream().map(c -> c.get("id")).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("cluster", "in", envIds));
        if (UserUtils.isNormalUser()) {
            List<Long> tenantIds = PermissionServiceHelper.getTenantPerm();
            filters.add(new QFilter("id", "in", tenantIds));
        }
        DynamicObjectCollection res = QueryServiceHelper.query("mc_tenants", "cluster", filters.toArray(new QFilter[0]));
        for (DynamicObject data : res) {
            long id = data.getLong("cluster");
            if (Objects.isNull(clusterMap.get(id))) {
                clusterMap.put(id, 0);
            }
            clusterMap.put(id, clusterMap.get(id) + 1);
        }
        return clusterMap;
    }

    /**
     * 是否为lookup模式打开
     *
     * @return true：lookup模式
     */
    private boolean isLookUp() {
        // Assumes the form was opened with a ListShowParameter; the cast fails otherwise.
        return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
    }


    // 清理缓存
    private void clearDataEntityCache() {
        // Clears the cached data of the five entities that getDeployInfo and deploy2Zk read, so
        // publishing uses current records.
        PermCacheMrg.clearDataEntityCache("mc_environment_entity");
        PermCacheMrg.clearDataEntityCache("mc_redis_entity");
        PermCacheMrg.clearDataEntityCache("common_conf_entity");
        PermCacheMrg.clearDataEntityCache("mc_zookeeper_entity");
        PermCacheMrg.clearDataEntityCache("mc_upgrade_first_record");
    }

    /**
     * 在执行整体升级、灰度升级、蓝绿部署、业务数据升级的时候，校验是否已经配置蓝绿，
     * 已经配置蓝绿的集群不允许执行整体升级和灰度升级，没有配置蓝绿的集群不允许执行蓝绿部署和业务数据升级。
     * 校验所选择集群是否在升级中，需要先校验蓝绿升级的状态后再升级
     */
    private void beforeDoUpgrade(String operateKey, BeforeDoOperationEventArgs e) {
        // Checks in this order: exactly one row, upgrade permission, whether the management
        // cluster itself is upgrading, and the cloud-platform operation info. Blue-green clusters
        // refuse "upgrade" and "grayupgrade". For the other two keys they require that no
        // blue-green upgrade is running, valid data-center settings and an existing green cluster.
        // Other clusters refuse "bgdeploy" and "bizupgrade", need gray setup for "grayupgrade" and
        // must not be upgrading. Any failure cancels the operation.
        ListSelectedRowCollection selectedRows = getSelectedRowList();
        if (!isChoseListItem(selectedRows, "请选择需要升级的集群。", "不支持多个集群同时升级。")) {
            e.setCancel(true);
            return;
        }
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            this.getView().showErrorNotification("当前用户无该集群的升级权限。");
            e.setCancel(true);
            return;
        }
        // The primary key must be a Long for this unboxing cast.
        long clusterId = (long) selectedRows.get(0).getPrimaryKeyValue();
        boolean isMcSelfUpdating = UpgradeUtil.isUpdating(Constants.MC_SELF_ENV_ID);
        if (isMcSelfUpdating) {
            // 判断当前mc环境是否正在升级
            this.getView().showTipNotification("当前正在进行自升级操作，请等待升级完成。");
            e.setCancel(true);
            return;
        }

        // A false result blocks the upgrade until the cluster's cloud-platform operation details
        // are filled in.
        boolean isRight = EnvironmentService.checkKdCloudOperationsInfo(clusterId);
        if (!isRight) {
            this.getView().showTipNotification("所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息再进行升级。");
            e.setCancel(true);
            return;
        }

        boolean isBgDeploy = BGUtils.isBGDeploy(clusterId);
        if (isBgDeploy) {
            // 在升级前校验蓝绿配置
            if (StringUtils.equals(operateKey, "upgrade") || StringUtils.equals(operateKey, "grayupgrade")) {
                this.getView().showTipNotification("该集群已配置蓝绿升级方案，请通过蓝绿方案升级。");
                e.setCancel(true);
                return;
            } else {
                // For blue-green clusters the running-upgrade check uses the blue cluster's id,
                // not the green one.
                if (BGUtils.isBGUpdating(clusterId)) {
                    this.getView().showTipNotification("当前集群正在进行蓝绿升级中，请双击集群查看升级进度。");
                    e.setCancel(true);
                    return;
                }
                String msg = BGUtils.checkDcBSettings(clusterId);
                if (StringUtils.isNotBlank(msg)) {
                    this.getView().showTipNotification(msg);
                    e.setCancel(true);
                    return;
                }
                // 校验是否已配置绿集群
                long envId = BGUtils.isExistGreenCluster(clusterId);
                if (envId == 0) {
                    this.getView().showTipNotification("该集群未配置绿集群。");
                    e.setCancel(true);
                }
            }
        } else {
            if (StringUtils.equals(operateKey, "bgdeploy")) {
                this.getView().showTipNotification("集群未配置蓝绿升级信息，无法启动蓝绿升级。");
                e.setCancel(true);
                return;
            }
            if (StringUtils.equals(operateKey, "bizupgrade")) {
                this.getView().showTipNotification("集群未配置蓝绿升级信息，无法启动业务数据升级。");
                e.setCancel(true);
                return;
            }
            boolean isEnableGrayUpgrade = GrayAppUtils.enableGrayUpgrade(clusterId);
            if (!isEnableGrayUpgrade && StringUtils.equals(operateKey, "grayupgrade")) {
                this.getView().showTipNotification("集群未配置灰度升级信息，无法启动灰度升级。");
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

    private void setNacosVisible() {
        // Shows the Nacos publish item only when the "mc_nacos_config" system flag is true.
        this.getView().setVisible(CommonUtils.getSystemBoolean("mc_nacos_config"), "deploy2nacos");
    }

    private void unlock(long envId, String updateId) {
        // There is nothing to unlock when the lock key has no lock info and there is no current
        // update id. Otherwise the cluster id goes into the page cache for unlockCluster, and the
        // update id is appended to the callback id. Example: cluster 42 with update "9001" stores
        // "42" and uses "upgrade-unlock-determine9001".
        if (DLock.getLockInfo("bos/mc/upgrade-lock-" + envId) == null && StringUtils.isEmpty(updateId)) {
            this.getView().showErrorNotification("此环境未被升级锁定，无需解锁。");
            return;
        }
        this.getPageCache().put("upgrade-unlock-cache", String.valueOf(envId));
        this.getView().showConfirm("此环境正在进行升级，强制解锁可能会引发未知问题，请确认是否需要强制解锁。",
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("upgrade-unlock-determine" + updateId, this));
    }

    private void showUpgradeProcess(long envId, String result) {
        // Opens a form only when the JSON has stat "updating" and a non-null updateId. The older
        // flow opens a modal with the JSON as "status"; the new flow opens a tab with it as
        // "updateLog".
        JSONObject json = JSON.parseObject(result);
        String stat = (String) json.get("stat");
        Long updateId = (Long) json.get("updateId");
        if (StringUtil.isEmpty(stat) || !stat.equals("updating") || updateId == null) {
            return;
        }
        boolean useNewUpgrade = Boolean.parseBoolean(System.getProperty("useNewUpgrade", "true"));
        FormShowParameter parameter = new FormShowParameter();
        if (!useNewUpgrade) {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("mc_upgradedetail");
            parameter.setCustomParam("status", json);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("mc_upgrade_detail");
            parameter.setCustomParam("updateLog", json);
        }
        parameter.setCustomParam("updateId", json.get("updateId"));
        parameter.setCustomParam("envId", envId);
        this.getView().showForm(parameter);
    }


    private void showUpgradeOption(ListSelectedRowCollection list) {
        // Requires one row with a positive id, converted by ObjectUtil. The cluster's own upgrade
        // option record is used if one exists; otherwise the default option id is edited. The form
        // opens in the "pnl_option" target with the row's number and name.
        if (!isChoseListItem(list, "请选择要执行的数据。", "不支持同时设置多个集群的升级选项。")) {
            return;
        }
        ListSelectedRow selectedRow = list.get(0);
        long envId = ObjectUtil.parseLong(selectedRow.getPrimaryKeyValue());
        if (envId <= 0) {
            this.getView().showErrorNotification("无法获取此环境ID。");
            return;
        }
        QFilter filter = new QFilter("envid", "=", envId);
        DynamicObject upgradeOption = BusinessDataServiceHelper.loadSingleFromCache("mc_upgrade_option", "id", filter.toArray());
        //集群未设置升级选项时使用默认选项
        long optionId = UpgradeFlowConst.DEF_OPTION_ID;
        if (upgradeOption != null) {
            optionId = upgradeOption.getLong("id");
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_upgrade_option");
        parameter.setPkId(optionId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("pnl_option");
        parameter.setCustomParam("envId", envId);
        //传入环境number和环境的name
        parameter.setCustomParam("envNumber", selectedRow.getNumber());
        parameter.setCustomParam("envName", selectedRow.getName());
        this.getView().showForm(parameter);
    }
}
