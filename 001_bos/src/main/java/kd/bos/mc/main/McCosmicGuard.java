/*
 * Opens a guard page for a chosen user, cluster, tenant and cloud platform account. Lookups are
 * chained: the tenant list is filtered by the chosen cluster, and the account list by the chosen
 * tenant and enabled accounts. Changing an upper field clears the field below it. After a
 * successful `confirm` operation, `afterDoOperation` builds a URL prefix from the cluster's
 * `domain.contextUrl` and passes it with the user and account id to `UserUtils.getGuardUrl`. It
 * then opens that URL and closes this form.
 */
package kd.bos.mc.main;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

public class McCosmicGuard extends AbstractFormPlugin implements BeforeF7SelectListener {

    /*--------------------------------------------------------配置项 开始--------------------------------------------------------*/

    /**
     * 用户
     */
    private static final String KEY_USER = "user";
    /**
     * 集群
     */
    private static final String KEY_CLUSTER = "cluster";
    /**
     * 租户
     */
    private static final String KEY_TENANT = "tenant";
    /**
     * 云平台账号
     */
    private static final String KEY_DATACENTER = "datacenter";
    /**
     * 确定
     */
    private static final String OP_CONFIRM = "confirm";

    /**
     * URL后缀
     */
    private static final String TAG_SUFFIX = "/";
    /**
     * 租户编码占位符
     */
    private static final String TENANT_CODE_PAYLOAD = "{tenantCode}";
    /**
     * The braces are escaped because `replaceAll` treats its first argument as a regular
     * expression.
     */
    private static final String TENANT_CODE_PAYLOAD_REGEX = "\\{tenantCode\\}";

    private static final Logger LOG = LoggerBuilder.gotLogger(McCosmicGuard.class);

    /*--------------------------------------------------------配置项 结束--------------------------------------------------------*/

    /*-------------------------------------------------------事件处理 开始-------------------------------------------------------*/

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the tenant and account lookups are intercepted; the cluster lookup stays
        // unfiltered.
        BasedataEdit tenantEdit = this.getControl(KEY_TENANT);
        tenantEdit.addBeforeF7SelectListener(this);

        BasedataEdit datacenterEdit = this.getControl(KEY_DATACENTER);
        datacenterEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The lookup to filter is chosen by the name of the bound property.
        String key = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();

        switch (key) {
            case KEY_TENANT:
                beforeTenantF7Select(e, dataEntity);
                break;
            case KEY_DATACENTER:
                beforeDatacenterF7Select(e, dataEntity);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Calls that carry no actual change are ignored.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        String key = e.getProperty().getName();
        switch (key) {
            case KEY_CLUSTER:
                // A new cluster invalidates the tenant, and a new tenant invalidates the account,
                // so no stale lower selection survives a change above it.
                this.getModel().setValue(KEY_TENANT, null);
                break;
            case KEY_TENANT:
                this.getModel().setValue(KEY_DATACENTER, null);
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        // Only the `confirm` operation leads on to opening the URL, and only when it succeeds.
        if (!StringUtils.equals(key, OP_CONFIRM)) {
            return;
        }

        OperationResult result = e.getOperationResult();
        if (result == null || !result.isSuccess()) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        long cluster = DynamicObjectUtils.getPkValue(dataEntity, KEY_CLUSTER);
        String domainContextUrl = EnvironmentService.getDomainContextUrl(cluster);
        // When the context URL is blank, a tip is shown and the form stays open.
        if (StringUtils.isBlank(domainContextUrl)) {
            this.getView().showTipNotification("所选集群domain.contextUrl配置异常，请重新检查。");
            return;
        }

        String urlPrefix = getUrlPrefix(dataEntity, domainContextUrl);

        String user = DynamicObjectUtils.getString(dataEntity, KEY_USER);
        long accountId = DynamicObjectUtils.getPkValue(dataEntity, KEY_DATACENTER);
        // The account is passed by its primary key, converted to a string.
        String guardUrl = UserUtils.getGuardUrl(urlPrefix, user, String.valueOf(accountId));
        this.getView().openUrl(guardUrl);
        // The form closes right after the URL opens.
        this.getView().close();
    }

    /*--------------------------------------------------------事件处理 结束-------------------------------------------------------*/

    /*-------------------------------------------------------工具方法 开始-------------------------------------------------------*/

    /**
     * 租户前置事件
     */
    private void beforeTenantF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        DynamicObject cluster = DynamicObjectUtils.getDynamicObject(dataEntity, KEY_CLUSTER);
        // Cancelling the lookup when no cluster is chosen prevents an unfiltered tenant list from
        // appearing.
        if (cluster == null) {
            this.getView().showTipNotification("请先录入集群。", 4500);
            e.setCancel(true);
            return;
        }

        long clusterId = DynamicObjectUtils.getPkValue(cluster);
        QFilter filter = new QFilter("cluster", "=", clusterId);
        List<QFilter> filters = Collections.singletonList(filter);
        addCustomFilters(e, filters);
    }

    /**
     * 云平台账号前置事件
     */
    private void beforeDatacenterF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity) {
        DynamicObject tenant = DynamicObjectUtils.getDynamicObject(dataEntity, KEY_TENANT);
        if (tenant == null) {
            this.getView().showTipNotification("请先录入租户。", 4500);
            e.setCancel(true);
            return;
        }

        List<QFilter> filters = new ArrayList<>(2);
        long tenantId = DynamicObjectUtils.getPkValue(tenant);
        // The accounts offered must belong to the chosen tenant and be enabled.
        filters.add(new QFilter("tenantid", "=", tenantId));
        filters.add(new QFilter("enable", "=", true));
        addCustomFilters(e, filters);
    }

    /**
     * 获取URL地址
     */
    private String getUrlPrefix(DynamicObject dataEntity, String domainContextUrl) {
        DynamicObject tenant = DynamicObjectUtils.getDynamicObject(dataEntity, KEY_TENANT);
        String tenantNumber = DynamicObjectUtils.getString(tenant, "number");

        String urlPrefix = domainContextUrl;
        // For example, `host/{tenantCode}/` with tenant number `t01` becomes `host/t01`. Only one
        // trailing slash is removed.
        if (urlPrefix.contains(TENANT_CODE_PAYLOAD)) {
            urlPrefix = urlPrefix.replaceAll(TENANT_CODE_PAYLOAD_REGEX, tenantNumber);
        }

        if (urlPrefix.endsWith(TAG_SUFFIX)) {
            urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
        }
        return urlPrefix;
    }

    /**
     * 添加自定义过滤条件
     */
    private void addCustomFilters(BeforeF7SelectEvent e, List<QFilter> filters) {
        String methodName = "setCustomQFilters";
        try {
            // `getDeclaredMethod` finds the method only if it is declared on the event's runtime
            // class itself. If that lookup or the call fails, the error is only logged and the
            // lookup opens without these filters.
            Method method = e.getClass().getDeclaredMethod(methodName, List.class);
            method.invoke(e, filters);
        } catch (Exception ex) {
            LOG.error("方法{}调用失败：{}", methodName, ex.getMessage());
        }
    }

    /*--------------------------------------------------------工具方法 结束--------------------------------------------------------*/
}
