/*
 * Shows on a home-page card how many data centers are enabled and how many are disabled, and opens
 * a filtered data center list when either count is clicked. setPageData takes a cached map of
 * comma-separated ids and rebuilds it with updateCache when the map is empty or the refresh
 * operation forces it. setCard copies both id strings into the page cache, and click reads them
 * back from there to build the list filters. A click therefore only finds ids after setCard has
 * run for this page.
 */
package kd.bos.mc.card;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据中心Card Plugin
 *
 */
public class DataCenterCardPlugin extends AbstractFormPlugin {

    private static final String BTN_ENABLE = "enable";

    private static final String BTN_UNABLE = "unable";

    private static final String OP_REFRESH = "reset"; // 刷新

    // 注册监听器
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTN_ENABLE, BTN_UNABLE});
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
        Map<String, String> dcCache = UserUtils.getHomePageDcInfo();
        // When forced or uncached the map is rebuilt; a failed rebuild shows an error, and the old
        // cached value, if there was one, is still drawn.
        if (force || Objects.isNull(dcCache) || dcCache.isEmpty()) {
            try {
                getView().showLoading(new LocaleString("正在刷新..."));
                dcCache = updateCache();
            } catch (Exception e) {
                getView().showErrorNotification("数据中心信息加载失败：" + e.getMessage());
            } finally {
                getView().hideLoading();
            }
        }

        if (Objects.nonNull(dcCache) && !dcCache.isEmpty()) {
            setCard(dcCache);
        }
    }

    private void setCard(Map<String, String> dcCache) {
        String enableDC = dcCache.get("enableDCs");
        String unableDC = dcCache.get("unableDCs");
        // Kept in this view's page cache rather than in fields, so click on the same page can read
        // the ids back.
        getPageCache().put("enableDCs", enableDC);
        getPageCache().put("unableDCs", unableDC);

        // Counts by splitting, e.g. "10,11,12" gives 3; a null or empty string gives 0.
        int enableCount = StringUtils.isEmpty(enableDC) ? 0 : enableDC.split(",").length;
        int unableCount = StringUtils.isEmpty(unableDC) ? 0 : unableDC.split(",").length;

        Label enableDCs = this.getControl(BTN_ENABLE);
        Label unableDCs = this.getControl(BTN_UNABLE);
        enableDCs.setText(String.valueOf(enableCount));
        unableDCs.setText(String.valueOf(unableCount));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("mc_datacenter_entity");
        String enableDC = getPageCache().get("enableDCs");
        String unableDC = getPageCache().get("unableDCs");
        // Both filters are built before the key is checked; an empty id string yields an "in"
        // filter with no values.
        long[] enable = StringUtils.isEmpty(enableDC) ? new long[]{}
                : Arrays.stream(enableDC.split(",")).mapToLong(Long::parseLong).toArray();
        long[] unable = StringUtils.isEmpty(unableDC) ? new long[]{}
                : Arrays.stream(unableDC.split(",")).mapToLong(Long::parseLong).toArray();
        QFilter filterEnable = new QFilter("id", "in", enable);
        QFilter filterUnable = new QFilter("id", "in", unable);
        // Page ids include the main view's page id, so each label opens at most one list tab per
        // main page; a repeat click activates the existing tab instead.
        String enableDCPageId = "enableDCView-" + getView().getMainView().getPageId();
        String unableDCPageId = "unableDCView-" + getView().getMainView().getPageId();
        IFormView enableDCView = getView().getView(enableDCPageId);
        IFormView unableDCView = getView().getView(unableDCPageId);
        if (BTN_ENABLE.equals(key)) {
            if (Objects.isNull(enableDCView)) {
                lsp.setCaption("数据中心（已启用）");
                lsp.getListFilterParameter().setFilter(filterEnable);
                lsp.setPageId(enableDCPageId);
                // Tells the opened list which of the two sets it is showing.
                lsp.setCustomParam("type", "enableDCs");
                this.getView().showForm(lsp);
            } else {
                Tab tab = (Tab) this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(enableDCPageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        } else if (BTN_UNABLE.equals(key)) {
            if (Objects.isNull(unableDCView)) {
                lsp.setCaption("数据中心（已禁用）");
                lsp.getListFilterParameter().setFilter(filterUnable);
                lsp.setPageId(unableDCPageId);
                lsp.setCustomParam("type", "unableDCs");
                this.getView().showForm(lsp);
            } else {
                Tab tab = (Tab) this.getView().getMainView().getControl("_submaintab_");
                if (Objects.nonNull(tab)) {
                    tab.activeTab(unableDCPageId);
                    this.getView().sendFormAction(this.getView().getMainView());
                }
            }
        }
    }

    private Map<String, String> updateCache() {
        Map<String, String> map = new HashMap<>();
        DynamicObjectCollection datacenters;
        // Guests and admins see every data center; other users only see those whose tenantid is in
        // their tenant permissions.
        if (UserUtils.isGuestUser() || UserUtils.isAdmin()) {
            datacenters = QueryServiceHelper.query("mc_datacenter_entity", "id,enable", new QFilter[]{});
        } else {
            List<Long> tenantPerm = PermissionServiceHelper.getTenantPerm();
            datacenters = QueryServiceHelper.query("mc_datacenter_entity", "id,enable", new QFilter[]{new QFilter("tenantid", "in", tenantPerm)});
        }
        if (Objects.isNull(datacenters)) {
            return map;
        }
        StringBuilder enableDCs = new StringBuilder();
        StringBuilder unableDCs = new StringBuilder();

        for (DynamicObject dc : datacenters) {
            // Only an enable value of "1" counts as enabled; any other value, including empty,
            // goes to the disabled list.
            if ("1".equals(dc.getString("enable"))) {
                enableDCs.append(dc.getString("id")).append(",");
            } else {
                unableDCs.append(dc.getString("id")).append(",");
            }
        }
        // Drops the trailing comma from the append pattern, e.g. "10,11," becomes "10,11".
        String _enableDCs = org.apache.commons.lang3.StringUtils.removeEnd(enableDCs.toString(), ",");
        String _unableDCs = org.apache.commons.lang3.StringUtils.removeEnd(unableDCs.toString(), ",");
        map.put("enableDCs", _enableDCs);
        map.put("unableDCs", _unableDCs);
        // Stored so later card loads reuse the lists until a refresh forces a rebuild.
        UserUtils.putHomePageDcInfo(map);
        return map;
    }
}
