/*
 * Reports whether the environment that owns a data center is upgrading. It resolves the data
 * center's cluster, fails if there is none, and returns an isUpdating flag from UpgradeUtil.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;

/**
 *  查询环境是否是升级状态服务
 *
 */
@McApiAuth(type = 5)
public class GetEnvironmentStatus extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)){
            return error(getErrorMessage());
        }
        // A null cluster id means the data center's owning environment could not be resolved.
        Long envId = DataCenterService.getCluster(dcId);
        if (Objects.isNull(envId)) {
            return error(String.format("无法获取数据中心[%s]所属集群信息", dcId));
        }
        // Both the environment and the data center id are passed, so the flag is evaluated for
        // this data center within that environment.
        boolean updating = UpgradeUtil.isUpdating(envId, dcId);
        Map<String, Object> res = new HashMap<>();
        res.put("isUpdating", updating);
        return success(res);
    }
}
