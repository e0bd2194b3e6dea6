/*
 * Backs an upgrade-history form with three lists: normal, background and gray. Each list's control
 * key is a prefix plus "list". initialize computes one environment filter with getFilter. It then
 * gives every list this plugin as its data-provider listener, a hyperlink listener on the result
 * column, and that filter narrowed to the list's upgrade type in the statuslog JSON. When the form
 * is opened with a clusterId custom parameter, the cluster labels are filled and the title panel
 * is shown. Operations and confirm callbacks are routed by key prefix to UpgradeLogUtil with the
 * matching list key, and refresh reloads all lists.
 */
package kd.bos.mc.upgrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mc.Constants;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

public class UpgradeHistoryListsPlugin extends AbstractFormPlugin implements CreateListDataProviderListener {
    /**
     * The prefixes name the list controls, for example "bg_" + AP_LIST gives "bg_list". They also
     * start the operation keys and callback ids that afterDoOperation and confirmCallBack dispatch
     * on.
     */
    private final static String NORMAL_PREFIX = "normal_";
    private final static String BG_PREFIX = "bg_";
    private final static String GRAY_PREFIX = "gray_";
    private final static String AP_LIST = "list";
    private final static String PNL_TITLE = "pnl_title";

    @Override
    public void initialize() {
        super.initialize();
        initialize(NORMAL_PREFIX, BG_PREFIX, GRAY_PREFIX);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The clusterId key marks a form opened for one cluster. Only then are the name, number
        // and service address labels filled from the same custom parameters.
        if (customParams.containsKey("clusterId")) {
            setClusterName(customParams);
            setClusterNumber(customParams);
            setServiceUrl(customParams);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean onlyOneCluster = customParams.containsKey("clusterId");
        // This uses the same test as afterCreateNewData, so the title panel is visible exactly
        // when its labels were filled.
        this.getView().setVisible(onlyOneCluster, PNL_TITLE);
        hideListSetting(NORMAL_PREFIX, GRAY_PREFIX, BG_PREFIX);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        // Called for each list that registered this plugin in initialize, so every list reads its
        // rows through a new UpgradeHistoryCustomListDataProvider.
        e.setListDataProvider(new UpgradeHistoryCustomListDataProvider());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String operateKey = e.getOperateKey();
        // Keys are matched by prefix, so an operation key starting with bg_ acts on bg_list. Only
        // normal_ and bg_ operations check for a selected row and are passed on; gray_ keys and
        // any key other than refresh do nothing here.
        if (operateKey.startsWith(NORMAL_PREFIX)) {
            final ListSelectedRow selectRow = this.getSelectRow(NORMAL_PREFIX);
            if (selectRow == null) {
                this.getView().showTipNotification("请先选择升级记录。");
                return;
            }
            UpgradeLogUtil.operate(this.getView(), NORMAL_PREFIX + AP_LIST, operateKey);
        } else if (operateKey.startsWith(BG_PREFIX)) {
            final ListSelectedRow selectRow = this.getSelectRow(BG_PREFIX);
            if (selectRow == null) {
                this.getView().showTipNotification("请先选择升级记录。");
                return;
            }
            UpgradeLogUtil.operate(this.getView(), BG_PREFIX + AP_LIST, operateKey);
        } else if (StringUtils.equals(operateKey, "refresh")) {
            this.refresh(NORMAL_PREFIX, BG_PREFIX, GRAY_PREFIX);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any result other than Yes ends here without a callback.
        if(!MessageBoxResult.Yes.equals(e.getResult())){
            return;
        }
        String callbackId = e.getCallBackId();
        if(callbackId.startsWith(NORMAL_PREFIX)){
            UpgradeLogUtil.callback(this.getView(),NORMAL_PREFIX+AP_LIST,callbackId);
        }else if(callbackId.startsWith(BG_PREFIX)){
            UpgradeLogUtil.callback(this.getView(),BG_PREFIX+AP_LIST,callbackId);
        }
    }

    /**
     * 初始化grid
     * 添加监听器
     * 设置过滤条件
     * @param prefixes
     */
    private void initialize(String... prefixes) {
        // 根据当前环境获取过滤条件
        final QFilter filter = this.getFilter();
        // The environment filter is computed once before the loop and shared by every list, so
        // getFilter's permission lookup runs only once per initialisation.
        for (String prefix : prefixes) {
            final BillList list = this.getControl(prefix + AP_LIST);
            list.addCreateListDataProviderListener(this);
            // 添加链接点击事件处理
            this.addHyperLinkListener(list, prefix);
            setFilter(list, prefix, filter);
        }
    }

    /**
     * 添加监听器：结果-查看详情-升级日志弹窗
     * @param list 控件
     * @param prefix 前缀：normal_、gray_ 、bg_
     */
    private void addHyperLinkListener(BillList list, String prefix) {
        // The lambda captures prefix, so a click in the result column of gray_list opens the
        // detail for gray_list. Clicks in other columns are ignored.
        list.addHyperClickListener(e -> {
            final String fieldName = e.getFieldName();
            if (StringUtils.equals(fieldName, "result")) {
                UpgradeLogUtil.operate(this.getView(), prefix+AP_LIST, "detail");
            }
        });
    }

    private void setClusterName(Map<String, Object> customParams) {
        // A missing cluster_name parameter sets an empty label text. The number and address
        // labels, by contrast, are left untouched when their value is blank.
        String clusterName = String.valueOf(customParams.getOrDefault("cluster_name", ""));
        final Label label = this.getControl("cluster_name");
        label.setText(clusterName);
    }

    private void setClusterNumber(Map<String, Object> customParams) {
        String clusterNumber = String.valueOf(customParams.getOrDefault("cluster_number", ""));
        final Label label = this.getControl("cluster_number");
        if (StringUtils.isNotBlank(clusterNumber)) {
            label.setText("编码：" + clusterNumber);
        }
    }

    private void setServiceUrl(Map<String, Object> customParams) {
        String serviceUrl = String.valueOf(customParams.getOrDefault("service_url", ""));
        final Label label = this.getControl("service_url");
        if (StringUtils.isNotBlank(serviceUrl)) {
            label.setText("服务地址：" + serviceUrl);
        }
    }

    /**
     * @param list
     *
     * value：
     * 1：普通升级（statuslog 中无 upgradeType 的记录也归为普通升级）
     * 2：后台升级
     * 3：灰度升级
     * 4：后台升级
     *
     * <pre>
     *     -- statuslog: 数据库字段名称
     *     -- '"upgradeType":"1"': json数据，这里使用了转义字符(\")，标识双引号
     *     -- %%: String.format 中 % 的转义
     *     -- 生成的 like 模式为: %"upgradeType":"1"%
     * </pre>
     */
    private void setFilter(BillList list, String prefix, QFilter filter) {
        switch (prefix) {
            case NORMAL_PREFIX:
                // qFilter is declared in this case and reused by the later cases, which Java
                // allows because all cases of a switch share one scope. An unknown prefix falls to
                // default and gets no filter.
                QFilter qFilter = new QFilter("statuslog", "like", String.format("%%\"%s\":\"%s\"%%", "upgradeType", "1"));
                qFilter.or("statuslog", "not like", "%upgradeType%");
                list.setFilter(qFilter.and(filter));
                break;

            case BG_PREFIX:
                qFilter = new QFilter("statuslog", "like", String.format("%%\"%s\":\"%s\"%%", "upgradeType", "2"));
                qFilter.or("statuslog", "like", String.format("%%\"%s\":\"%s\"%%", "upgradeType", "4"));
                list.setFilter(qFilter.and(filter));
                break;

            case GRAY_PREFIX:
                qFilter = new QFilter("statuslog", "like", String.format("%%\"%s\":\"%s\"%%", "upgradeType", "3"));
                list.setFilter(qFilter.and(filter));
                break;

            default:
                break;
        }
    }

    private void refresh(String... prefixes) {
        for (String prefix : prefixes) {
            final BillList list = this.getControl(prefix + AP_LIST);
            list.refresh();
            // The selection is cleared after each reload, so no row stays selected from before the
            // refresh.
            list.clearSelection();
        }
    }

    /**
     * 隐藏控件grid的设置
     * @param prefixes 前缀
     */
    private void hideListSetting(String... prefixes) {
        final Map<String, Object> style = new HashMap<>(1);
        // The style map is built once and sent unchanged to every list under the cstyles key
        // through updateControlMetadata.
        style.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
        for (String prefix : prefixes) {
            this.getView().updateControlMetadata(prefix + AP_LIST, style);
        }
    }

    /**
     * 根据当前环境进行条件过滤
     * 1、单个集群
     * 2、传入的集群列表
     * 3、非管理员用户具备权限的集群列表
     * 4、除管控自身环境外的所有集群
     * @return 过滤条件
     */
    private QFilter getFilter() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // clusterId must be stored as a Long, or the cast below throws ClassCastException.
        if(customParams.containsKey("clusterId")) {
            long clusterId = (Long) customParams.get("clusterId");
            return new QFilter("envid", "=", clusterId);
        }

        List<Long> clusterIds = (List<Long>) customParams.getOrDefault("clusterIds", null);
        // An empty clusterIds list is treated like a missing one and falls through to the user
        // checks.
        if (clusterIds != null && !clusterIds.isEmpty()) {
            return new QFilter("envid", "in", clusterIds);
        }

        if (UserUtils.isNormalUser()) {
            // 非管理员用户，查询具备的集群组权限列表
            clusterIds = PermissionServiceHelper.getClusterPerm();
            // Storing the permitted ids back into the custom parameters means a later getFilter
            // call on this form takes the clusterIds branch without asking the permission service
            // again, as long as the list is not empty.
            this.getView().getFormShowParameter().setCustomParam("clusterIds", clusterIds);
            return new QFilter("envid", "in", clusterIds);
        } else {
            // 排除管控自身环境
            return new QFilter("envid", "!=", Constants.MC_SELF_ENV_ID);
        }
    }

    /**
     * 当前选择行
     * @param prefix 前缀：normal_、bg_、gray_
     * @return ListSelectedRow
     */
    private ListSelectedRow getSelectRow(String prefix) {
        final BillList list = this.getControl(prefix + AP_LIST);
        // Returns the list's current selected row; afterDoOperation treats null as nothing chosen.
        return list.getCurrentSelectedRowInfo();
    }
}
