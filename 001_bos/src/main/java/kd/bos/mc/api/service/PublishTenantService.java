/*
 * Writes one tenant's data-center list to a ZooKeeper node under its cluster's common property
 * path. When dcId is given, the node's current content is read and only that data center's entry
 * is replaced. Without it, the list is rebuilt from all of the tenant's data centers. The deploy
 * cache is cleared before data-center reads. Any exception is logged and its message returned as
 * the error.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.WelkinLoginUtil;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 实现发布租户信息到zk
 */
@McApiAuth(type = 5)
public class PublishTenantService extends McApiService {

    @McApiParam(name = "tenantId")
    public String tenantNumber;

    /**
     * 0, the default for an omitted value, selects publishing all of the tenant's data centers.
     */
    @McApiParam(notNull = false)
    public long dcId;

    /**
     * Joined as common property path plus "mc.tenant.<billNo>.data"; with prefix "P" and bill
     * number "T1" the key is "Pmc.tenant.T1.data".
     */
    private static final String DC_ZK_PATH = "%smc.tenant.%s.data";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(PublishTenantService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        Tenant tenant = TenantService.getTenantByTenantNumber(tenantNumber);
        if (Objects.isNull(tenant)) {
            return error("租户信息不存在，请检查租户编码：" + tenantNumber);
        }
        try {
            long envId = tenant.getCluster().getLong("id");
            DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(envId);
            String dcKey = String.format(DC_ZK_PATH, defaultZookeeperSender.getCommonPropPath(), tenant.getBillNo());
            JSONArray dataCenterArray = new JSONArray();
            // 确保清除数据中心缓存
            DeployCacheManager.clearCache();
            if (dcId != 0) {
                // 单个数据中心查询数据库
                DynamicObject dataCenter = DataCenterService.getDataCenter(dcId);
                if (dataCenter == null) {
                    return error("该编号[" + dcId + "]的数据中心不存在。");
                }
                // Rejects a data center that exists but belongs to another tenant.
                if (tenant.getId() != dataCenter.getLong("tenantid")) {
                    return error("该租户[" + tenantNumber + "]不存在编号为[" + dcId + "]的数据中心。");
                }
                JSONObject dcJson = WelkinLoginUtil.fetchDataCenterInfo(dataCenter, defaultZookeeperSender.getEnvNum());
                String data = "";
                // A missing node leaves data empty, so the list starts empty and holds only this
                // data center's entry.
                if (defaultZookeeperSender.checkExists(dcKey.trim())) {
                    data = defaultZookeeperSender.getData(dcKey.trim());
                }
                if (!StringUtils.isEmpty(data)) {
                    dataCenterArray = JSON.parseArray(data);
                    Iterator<Object> iterator = dataCenterArray.iterator();
                    while (iterator.hasNext()) {
                        // Assumes every stored element is a JSON object; the first entry whose
                        // datacenterid equals this id as a string is removed.
                        JSONObject json = (JSONObject) iterator.next();
                        if (dataCenter.getString("id").equals(json.getString("datacenterid"))) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                // When no info is fetched, the old entry has already been removed and nothing
                // replaces it, so this data center drops out of the node.
                if (Objects.nonNull(dcJson)) {
                    dataCenterArray.add(dcJson);
                }
            } else {
                // 获取租户下所有数据中心
                dataCenterArray = WelkinLoginUtil.getAllDataCenter(tenant.getBillNo(), defaultZookeeperSender.getEnvNum());
            }
            // Replaces the whole node content with the merged or rebuilt list.
            defaultZookeeperSender.setData(dcKey.trim(), dataCenterArray.toJSONString());
            return success(null);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }
}
