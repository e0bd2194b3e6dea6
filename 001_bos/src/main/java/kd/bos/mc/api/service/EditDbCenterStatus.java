/*
 * Enables or disables one data center by id through an API call. After the base class check
 * passes, it loads the center's enable and hasynchronized fields and finds the owning cluster. It
 * refuses to enable a center not yet synchronized or to disable one that UpgradeUtil reports as
 * upgrading; otherwise it saves the new enable value and logs the change.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@McApiAuth(type = 5)
public class EditDbCenterStatus extends McApiService {
    /**
     * Id of the data center whose enable flag is changed.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @McApiParam
    public boolean status;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) return error(getErrorMessage());
        DynamicObject dataCenter = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "enable,hasynchronized",
                new QFilter[]{new QFilter("id", "=", dcId)});
        // 判断编辑状态的前置条件：未初始化的数据中心不能启用
        boolean sync = dataCenter.getBoolean("hasynchronized");
        // The cluster id is needed for the upgrade check, but a null id fails the call even when
        // enabling.
        Long envId = DataCenterService.getCluster(dcId);
        if (Objects.isNull(envId)) return error("无法获取所属集群ID");
        // For example, status true with hasynchronized false gives the not-initialized error,
        // while status false is allowed unless an upgrade is running.
        if (status && !sync) return error("数据中心未初始化，不能启用");
        if (!status && UpgradeUtil.isUpdating(envId, dcId)) return error("数据中心正在升级，不能禁用");
        dataCenter.set("enable", CommonUtils.getBooleanValue(status));
        SaveServiceHelper.save(new DynamicObject[]{dataCenter});
        String result = status ? "启用" : "停用";
        Tools.addLog("mc_tenants", "启停数据中心", "调用接口" + result + "数据中心[" + dcId + "]成功");
        return success(null);
    }
}
