/*
 * Publishes a gray-release strategy for one data center. It resolves the data center's cluster,
 * then checks each entry of the request's data list and turns it into a GrayDeployInfo, appending
 * the admin user where needed. The whole list is saved through GrayUserService, and only then does
 * GrayStrategyProcessor deploy the strategy for the same cluster. Any failure returns an error
 * result instead of throwing.
 */
package kd.bos.mc.api.service.gray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.gray.GrayDeployInfo;
import kd.bos.mc.upgrade.gray.GrayStrategyProcessor;
import kd.bos.mc.upgrade.gray.GrayUserService;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * <p>
 * 灰度策略发布接口：
 * 接口入参：
 * {
 * datacenterId:1,
 * data:[{
 * prodNum:'fin',
 * appIds:'bos,gl',
 * appGroup:'ossfinbase',
 * users:['1','2','3']
 * }]
 * }
 * </p>
 */
@McApiAuth(type = 5)
public class UpgradeGrayStrategy extends McApiService {

    /**
     * Request parameter; the McApiOrm annotation ties it to the id field of mc_datacenter_entity.
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long datacenterId;

    @McApiParam(name = "data")
    public List<Map<String, Object>> dataList;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeGrayStrategy.class);

    private static final String ADMIN_UID = "1";

    /**
     * 自定义service
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Base pre-checks run first, and a failure returns their message before any cluster lookup
        // or save.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // Both the user service and the strategy processor below are built for this cluster id, so
        // a missing cluster stops the request.
        Long clusterId = DataCenterService.getCluster(datacenterId);
        // 未获取到集群ID
        if (Objects.isNull(clusterId)) {
            return error("无法获取集群ID");
        }
        // 封装所有灰度信息
        List<GrayDeployInfo> grayList = new LinkedList<>();
        for (Map<String, Object> map : dataList) {
            // An empty entry is skipped and adds no deploy info.
            if (map.isEmpty()) {
                continue;
            }
            String prodNum = (String) map.get("prodNum");
            String appIds = (String) map.get("appIds");
            String appGroup = (String) map.get("appGroup");
            // One invalid entry aborts the whole request, and nothing from earlier entries is
            // saved, because saving happens only after the loop.
            if (StringUtils.isEmpty(prodNum) || StringUtils.isEmpty(appGroup) || StringUtils.isEmpty(appIds)) {
                return error("data中参数prodNum、appIds、appGroup不可为空");
            }
            // A missing "users" key becomes an empty list, which counts as "no specific users"
            // below.
            List<String> users = (List<String>) (map.getOrDefault("users", new ArrayList()));
            // 如果灰度用户为 * ，或未指定灰度用户，不需要添加数据中心admin
            if (users.contains("*") || users.isEmpty() || users.contains(ADMIN_UID)) {

            } else {
                // For example, ['2','3'] becomes ['2','3','1'], while ['*'], [] and ['1','5'] stay
                // as they are; the list taken from the request map is changed in place.
                users.add(ADMIN_UID);
            }
            // The data center id is passed in string form.
            grayList.add(new GrayDeployInfo(String.valueOf(datacenterId), prodNum, appIds, appGroup, users));
        }
        GrayUserService service = new GrayUserService(clusterId);
        // Save runs before deploy; if save throws, deploy is skipped and the error text includes
        // the exception's stack trace.
        try {
            // 保存灰度人员信息
            service.save(datacenterId, grayList);
            // 发布灰度策略
            GrayStrategyProcessor processor = new GrayStrategyProcessor(clusterId);
            processor.deployGrayStrategy();
        } catch (Exception e) {
            LOGGER.error("灰度人员信息发布异常: envId -> {}", clusterId, e);
            return error("灰度策略接口调用异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        // The success result carries no data.
        return success("灰度策略更新成功", null);
    }
}
