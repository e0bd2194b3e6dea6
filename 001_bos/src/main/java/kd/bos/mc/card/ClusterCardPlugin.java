/*
 * Shows three counts on a home-page card (clusters that answer a login probe, clusters that do
 * not, and clusters being upgraded) and opens a filtered environment list when a count is clicked.
 * Before binding, setPageData reads a cached map of comma-separated cluster ids and rebuilds it
 * through updateCache only when the map is empty or the refresh operation forces it. updateCache
 * probes each enabled, non-green cluster by submitting one AvailableCaller per enabled data center
 * to a shared thread pool. setCard stores the three id strings in static fields that click later
 * reads to build each list filter, so click depends on setCard having run first.
 */
package kd.bos.mc.card;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 集群服务器Card Plugin
 *
 */
public class ClusterCardPlugin extends AbstractFormPlugin {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ClusterCardPlugin.class);
    private static final String BTN_ENABLE = "enable";

    private static final String BTN_UNABLE = "unable";
    // 正在升级的集群
    private static final String BTN_UPGRADING = "upgrading";
    private static final String OP_REFRESH = "reset"; // 刷新
    /**
     * Pool shared by every instance of the plugin; the probes for every data center of every
     * cluster run on it.
     */
    private static ExecutorService executorService = ThreadPools.newCachedExecutorService("getAccessToken", 5, 20);
    // 缓存集群，加快查询
    private static String enableEnvs = "";
    private static String unableEnvs = "";
    // 正在升级的集群
    private static String upgradingEnvs = "";

    // 注册监听器
    @Override
    public void registerListener(EventObject e) {
        // The label keys are also the click targets, so the same constants drive the counts and
        // the list opening.
        addClickListeners(new String[]{BTN_ENABLE, BTN_UNABLE, BTN_UPGRADING});
    }

    // 绑定数据前，刷新Card
    @Override
    public void beforeBindData(EventObject e) {
        setPageData(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 刷新时，更新数据
        if (!OP_REFRESH.equals(args.getOperateKey())) {
            return;
        }
        setPageData(true);
    }

    // 设置Card中的数据，如果没有缓存就更新缓存
    private void setPageData(boolean force) {
        Map<String, String> envCache = UserUtils.getHomePageClusterInfo();
        // Rebuilds when forced or when no cached map exists; if updateCache throws, envCache keeps
        // the cached value it already held, so a failed refresh still redraws from the old map.
        if (force || Objects.isNull(envCache) || envCache.isEmpty()) {
            try {
                getView().showLoading(new LocaleString("正在刷新..."));
                envCache = updateCache();
            } catch (Exception e) {
                getView().showErrorNotification("集群信息加载失败：" + e.getMessage());
            } finally {
                getView().hideLoading();
            }
        }

        // When neither the cache nor a rebuild produced entries, nothing is drawn and the labels
        // keep their previous text.
        if (Objects.nonNull(envCache) && !envCache.isEmpty()) {
            setCard(envCache);
        }
    }

    private void setCard(Map<String, String> envCache) {
        List<Long> clusterPerm = PermissionServiceHelper.getClusterPerm();
        // Guests and admins see every cluster; other users see only the ids that also appear in
        // clusterPerm.
        boolean isAdminOrGuest = UserUtils.isGuestUser() || UserUtils.isAdmin();

        enableEnvs = envCache.get("enableEnvs");
        unableEnvs = envCache.get("unableEnvs");
        upgradingEnvs = envCache.get("upgradingEnvs");

        int enableCount = getEnvCount(enableEnvs, isAdminOrGuest, clusterPerm);
        int unableCount = getEnvCount(unableEnvs, isAdminOrGuest, clusterPerm);
        int upgradingCount = getEnvCount(upgradingEnvs, isAdminOrGuest, clusterPerm);
        Label enableLabel = this.getControl(BTN_ENABLE);
        Label unableLabel = this.getControl(BTN_UNABLE);
        Label upgradingLabel = this.getControl(BTN_UPGRADING);
        enableLabel.setText(String.valueOf(enableCount));
        unableLabel.setText(String.valueOf(unableCount));
        upgradingLabel.setText(String.valueOf(upgradingCount));
    }

    /**
     * Counts the ids in a comma-separated string that the user may see. For example, "3,7,9" with
     * clusterPerm [7, 9] gives 2 for a normal user and 3 for an admin. A null or empty string
     * gives 0, and an item that is not a number makes parseLong throw NumberFormatException.
     */
    private int getEnvCount(String envIds, boolean isAdminOrGuest, List<Long> clusterPerm) {
        if (StringUtils.isEmpty(envIds)) {
            return 0;
        }
        List<Long> ids = Arrays.stream(envIds.split(","))
                .map(Long::parseLong).collect(Collectors.toList());

        List<Long> upgradingEnvList = isAdminOrGuest ? ids : permissionFilter(envIds, clusterPerm);
        return upgradingEnvList.size();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("mc_environment_entity");
        // Each page id includes the main view's page id, so every main page holds at most one list
        // tab per label. Clicking a label whose tab is already open activates that tab in the main
        // view's tab container and pushes the action to the client instead of opening a second
        // tab.
        String enablePageId = "enableEnvsView-" + getView().getMainView().getPageId();
        String unablePageId = "unableEnvsView-" + getView().getMainView().getPageId();
        String upgradingPageId = "upgradingEnvsView-" + getView().getMainView().getPageId();
        IFormView enableView = getView().getView(enablePageId);
        IFormView unableView = getView().getView(unablePageId);
        IFormView upgradingView = getView().getView(upgradingPageId);
        if (BTN_ENABLE.equals(key)) {
            if (Objects.isNull(enableView)) {
                // The list filter uses the full id string stored by setCard, not the
                // permission-filtered subset that the count was based on.
                showCardInfoList(lsp, enablePageId, enableEnvs, "集群管理（运行中）");
            } else {
                Tab tab = (Tab) this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(enablePageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        } else if (BTN_UNABLE.equals(key)) {
            if (Objects.isNull(unableView)) {
                showCardInfoList(lsp, unablePageId, unableEnvs, "集群管理（异常）");
            } else {
                Tab tab = (Tab) this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(unablePageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        } else if (BTN_UPGRADING.equals(key)) {
            if (Objects.isNull(upgradingView)) {
                showCardInfoList(lsp, upgradingPageId, upgradingEnvs, "集群管理（升级中）");
            } else {
                Tab tab = (Tab) this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(upgradingPageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        }

    }

    /**
     * Restricts the environment list to the given comma-separated ids; an empty string becomes an
     * empty array, so the filter is "id in" with no values.
     */
    private void showCardInfoList(ListShowParameter lsp, String enablePageId, String enableEnvs, String caption) {
        long[] enable = StringUtils.isEmpty(enableEnvs) ? new long[]{}
                : Arrays.stream(enableEnvs.split(",")).mapToLong(Long::parseLong).toArray();
        lsp.setCaption(caption);
        lsp.getListFilterParameter().setFilter(new QFilter("id", "in", enable));
        lsp.setPageId(enablePageId);
        this.getView().showForm(lsp);
    }

    private Map<String, String> updateCache() {
        Map<String, String> map = new HashMap<>();
        // Only clusters whose enable field is not "0" and that are not green clusters are checked.
        DynamicObjectCollection envs = QueryServiceHelper.query("mc_environment_entity", "id",
                new QFilter[]{new QFilter("enable", "!=", "0")
                        .and(new QFilter("isgreencluster", "=", Boolean.FALSE))});
        if (Objects.isNull(envs)) {
            return map;
        }
        StringBuilder enableEnvs = new StringBuilder();
        StringBuilder unableEnvs = new StringBuilder();
        // 正在升级的集群
        StringBuilder upgradingEnvs = new StringBuilder();

        // 统计查询耗时
        Date beforeTime = new Date();
        Map<String, Long> eachTime = new HashMap<>();

        for (DynamicObject env : envs) {
            long envId = env.getLong("id");
            // 升级中单据添加
            boolean updating = UpgradeUtil.isUpdating(envId);
            if (updating){
                upgradingEnvs.append(envId).append(",");
            }
            Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);

            // 本次升级需要探测的地址
            String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
            // A cluster without a probe URL is left out of both the running and the failing lists.
            if (StringUtils.isEmpty(mserviceUrl)) {
                continue;
            }
            long _beforeTime = new Date().getTime();
            boolean isAvailable = false;
            List<AvailableCaller> tasks = new LinkedList<>();
            for (String dcId : enableDcIds) {
                String tenantNum = DataCenterService.getTenantNumByDCId(Long.parseLong(dcId));
                // One probe per enabled data center, each with a 500 ms timeout.
                tasks.add(new AvailableCaller(mserviceUrl, tenantNum, dcId, 500));
            }
            CompletionService<Boolean> completionService = new ExecutorCompletionService<>(executorService);
            tasks.forEach(completionService::submit);
            // 任一数据中心可登录即视为集群可用
            for (int i = 0; i < enableDcIds.size(); i++) {
                try {
                    Future<Boolean> take = completionService.take();
                    if (take.get(500, TimeUnit.MILLISECONDS)) {
                        isAvailable = true;
                        break;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            long _afterTime = new Date().getTime();
            // Milliseconds spent on this cluster's probes, logged as a map after the loop.
            eachTime.put(String.valueOf(envId), _afterTime - _beforeTime);
            if (isAvailable) {
                enableEnvs.append(envId).append(",");
            } else {
                unableEnvs.append(envId).append(",");
            }
        }
        Date afterTime = new Date();
        LOGGER.info("查询集群状态耗时：" + (afterTime.getTime() - beforeTime.getTime()));
        LOGGER.info("各集群耗时：" + eachTime.toString());
        // Drops the trailing comma left by the append pattern, e.g. "5,8," becomes "5,8"; an empty
        // builder gives an empty string.
        String _enableEnvs = org.apache.commons.lang3.StringUtils.removeEnd(enableEnvs.toString(), ",");
        String _unableEnvs = org.apache.commons.lang3.StringUtils.removeEnd(unableEnvs.toString(), ",");
        // 升级中单据添加
        String _upgradingEnvs = org.apache.commons.lang3.StringUtils.removeEnd(upgradingEnvs.toString(), ",");

        map.put("enableEnvs", _enableEnvs);
        map.put("unableEnvs", _unableEnvs);
        // 升级中单据添加
        map.put("upgradingEnvs",_upgradingEnvs);
        // Stored so later card loads can reuse the result without probing again.
        UserUtils.putHomePageClusterInfo(map);
        return map;
    }

    // 集群的权限过滤
    private List<Long> permissionFilter(String envStr, List<Long> permEnvs) {
        // Returns an empty list for an empty string; otherwise it keeps, in their original order,
        // the parsed ids that also appear in permEnvs.
        List<Long> filteredEnvs = new ArrayList<>();
        if (StringUtils.isEmpty(envStr)) {
            return filteredEnvs;
        }
        filteredEnvs = Arrays.stream(envStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        //获取有权限限制的集合
        filteredEnvs.removeIf(e -> !permEnvs.contains(e));
        return filteredEnvs;
    }

    // 定义内部类
    private static class AvailableCaller implements Callable<Boolean> {

        private String mserviceUrl;
        private String tenantAlias;
        private String dcId;
        private int timeout;

        private AvailableCaller(String mserviceUrl, String tenantAlias, String dcId, int timeout) {
            this.mserviceUrl = mserviceUrl;
            this.tenantAlias = tenantAlias;
            this.dcId = dcId;
            this.timeout = timeout;
        }

        @Override
        public Boolean call() throws Exception {
            // No separator is inserted, so the path is appended directly to whatever mserviceUrl
            // ends with.
            String url = mserviceUrl + "api/upgradeLogin.do";
            // The same timeout is passed for both timeout arguments. An exception from this call
            // is outside the try, so it propagates into the Future and is ignored by the loop in
            // updateCache.
            String response = HttpClientUtils.postjson(url, getHeaders(), getBody(), timeout, timeout);
            try {
                if (StringUtils.isEmpty(response)) {
                    return false;
                }
                // The cluster counts as reachable when the response carries data.access_token. A
                // missing data object makes getJSONObject return null, and the resulting exception
                // is logged and gives false.
                String token = JSONObject.parseObject(response).getJSONObject("data").getString("access_token");
                if (StringUtils.isNotEmpty(token)) {
                    return true;
                }
            } catch (Exception e) {
                LOGGER.error("tryConnectCosmicError, {}", e.getMessage());
                return false;
            }
            return false;
        }

        private Map<String, String> getHeaders() {
            Map<String, String> res = new HashMap<>();
            // The tenant number is sent both as the tenantAlias header and as tenantid in the
            // body.
            res.put("tenantAlias", tenantAlias);
            return res;
        }

        private String getBody() {
            // Builds the JSON by concatenation, e.g. dcId "12" and tenant "t1" give
            // {"accountId":"12","tenantid":"t1"}.
            return "{\"accountId\":\"" + dcId + "\",\"tenantid\":\"" + tenantAlias + "\"}";
        }
    }
}
