/*
 * Broadcasts a titled message to selected data centers of one cluster. The cluster is given by id
 * or number, and the number is resolved to an id only when no id was sent. The request is refused
 * when any listed data center is disabled. Otherwise BroadcastUtils sends the message, and a
 * broadcast_history log is written whether it succeeds or fails.
 */
package kd.bos.mc.api.service;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class MessageBroadcastService extends McApiService {

    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNum;

    /**
     * Primitive long, so 0 stands for "not supplied" throughout.
     */
    @McApiParam(notNull = false)
    @McApiOrm(entity = "mc_environment_entity", field = "id")
    public long clusterId;

    @McApiParam
    public String accountIds;

    @McApiParam
    public String title;

    @McApiParam
    public String message;

    @McApiParam
    public int duringTime;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MessageBroadcastService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // Rejects the call only when neither identifier was sent.
        if (StringUtil.isEmpty(clusterNum) && clusterId == 0L) {
            return error("请传入clusterId或clusterNum");
        }

        // 通过编码获取集群id
        if (clusterId == 0L) {
            Long id = EnvironmentService.getEnvironmentId(clusterNum);
            if (Objects.isNull(id)) {
                return error("无法获取集群ID");
            } else {
                clusterId = id;
            }
        }

        // 判断数据中心是否启用
        DynamicObjectCollection dcs =
                QueryServiceHelper.query("mc_datacenter_entity", "id",
                        new QFilter[]{new QFilter("id", "in", accountIds.split(",")), new QFilter("enable", "=", "0")});
        // accountIds is a comma-separated list of data center ids. Any listed id whose enable flag
        // is "0" stops the request, and the ids are joined with "、", for example "3、7". Ids with
        // no matching record are not reported.
        if (!dcs.isEmpty()) {
            String dcIds = dcs.stream().map(dc -> String.valueOf(dc.get("id"))).collect(Collectors.joining("、"));
            return error(String.format("数据中心[%s]未启用", dcIds));
        }

        try {
            BroadcastUtils.messageBroadcast(clusterId, accountIds, title, message, duringTime);
            Tools.addLog("broadcast_history", "消息广播", "消息广播成功。");
            return success("消息广播成功", null);
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format("消息广播失败：%s", e.getMessage());
            Tools.addLog("broadcast_history", "消息广播", msg);
            return error(msg);
        }
    }
}
