/*
 * Sends a titled message to every account listed in a comma-separated string for one environment,
 * and can later recall it or page through the stored history. Sending first saves a
 * broadcast_history row. It then contacts each account through the microservice API. The generated
 * msgCode is the shared key: it is stored in the history row and sent with the message, and a
 * recall must pass the same code. Each per-account step resolves the tenant alias, then fetches an
 * access token, then makes the API call. A failed account does not stop the loop; the method
 * returns false if any account fails.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 实现消息广播的管理
 */
public class BroadcastUtils {

    /**
     * The class holds only static members, so the private constructor blocks instantiation.
     */
    private BroadcastUtils() {
    }

    private static final Logger LOGGER = LoggerBuilder.gotLogger(BroadcastUtils.class);

    /**
     * 广播消息
     *
     * @param clusterId  环境ID
     * @param accountIds 账号ID，多个ID以逗号隔开
     * @param title      消息标题
     * @param message    消息内容
     * @param duringTime 消息有效期，单位分钟
     * @return boolean
     * @throws IOException 异常
     */
    public static boolean messageBroadcast(Long clusterId, String accountIds, String title, String message, int duringTime) throws IOException {
        // 默认广播正常
        boolean hasFailed = false;
        // The service URL is resolved once for the cluster and reused for every account in the
        // loop.
        String mserviceUrl = UpgradeUtil.getMserviceUrl(clusterId);
        // 开始时间：当前系统时间，结束时间：开始时间+消息有效期，整理格式
        long sendFastTime = new Date().getTime();
        String sendTime = DateUtils.getDate(sendFastTime, "yyyy-MM-dd HH:mm:ss");
        // The long literal makes the product a long, so a large minute count cannot overflow int.
        // For example, duringTime 30 gives 1,800,000 ms after the send time.
        long endFastTime = sendFastTime + duringTime * 60000L;
        String endTime = DateUtils.getDate(endFastTime, "yyyy-MM-dd HH:mm:ss");
        // 生成消息ID：yyyyMMddHHmmssSSS（年月日时分秒毫秒）
        String msgCode = DateUtils.getDate("yyyyMMddHHmmssSSS");
        // The history is saved before any API call, so the row exists even if every send fails. It
        // stores the unwrapped title and the times as epoch millis.
        saveBroadcastMessage(msgCode, clusterId, accountIds, title, message, sendFastTime, endFastTime);
        // Each item must parse as a long, so a value such as " 2" with a space throws. That
        // exception stops the remaining accounts after the history has already been saved.
        for (String accountId : accountIds.split(",")) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            // A token is fetched for each account because the tenant alias differs per account.
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            // 广播消息
            // 文字要居中显示
            boolean result = MserviceApiUtil.messageBroadcast(mserviceUrl, accessToken,
                    tenantAlias, accountId, "<h1 style=\"text-align: center;\">" + title + "</h1>", message,
                    sendTime, endTime, msgCode);
            // A failure is only recorded here, and the remaining accounts are still sent the
            // message.
            if (!result) {
                hasFailed = true;
            }
        }
        // Returns true only when every account's call returned true; exceptions from the API calls
        // propagate instead.
        return !hasFailed;
    }

    /**
     * 保存广播消息至历史
     * 命名规则：yyyyMMddHHmmssSSS（年月日时分秒毫秒）
     *
     * @param msgCode 消息ID
     * @param title   消息标题
     * @param message 消息内容
     * @param endTime 结束时间
     */
    private static void saveBroadcastMessage(String msgCode, Long clusterId, String accountIds, String title, String message, Long sendTime, Long endTime) {
        // Builds one history entity, with one datacenters entry row per account holding that
        // account id in fbaseDataId.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("broadcast_history");
        data.set("msgcode", msgCode);
        DynamicObjectCollection dcCollection = data.getDynamicObjectCollection("datacenters");
        for (String accountId : accountIds.split(",")) {
            //给entrycollection添加一个数据
            DynamicObject entryObj = new DynamicObject(dcCollection.getDynamicObjectType());
            entryObj.set("fbaseDataId", accountId);
            dcCollection.add(entryObj);
            data.set("datacenters", dcCollection);
        }
        data.set("title", title);
        data.set("message", message);
        data.set("sendtime", new Date(sendTime));
        data.set("endtime", new Date(endTime));
        data.set("clusterid", clusterId);
        // The entity is persisted with all its entry rows in a single save.
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * 删除广播消息
     *
     * @param msgId 历史表中的消息ID
     * @return boolean
     * @throws IOException 异常
     */
    public static boolean deleteBroadcast(Long msgId) throws IOException {
        // queryOne yields null when no row has this id, and that case returns false.
        DynamicObject object = QueryServiceHelper.queryOne("broadcast_history", "clusterid,msgcode,datacenters", new QFilter[]{new QFilter("id", "=", msgId)});
        if (Objects.isNull(object)) {
            return false;
        }
        String clusterId = object.getString("clusterid");
        String msgCode = object.getString("msgcode");
        // The account ids are read from the T_MC_BROADCAST_DC_H rows whose FID equals the history
        // id, not from the queried object's datacenters field.
        String accountIds = queryDCIDsFromHistory(String.valueOf(msgId));
        // If the cluster id or code is blank, or there are no entry rows, no API call is made.
        if (StringUtils.isAnyEmpty(clusterId, msgCode, accountIds)) {
            return false;
        }
        // The stored msgCode is passed on so the remote side can find the same message.
        return deleteBroadcast(Long.parseLong(clusterId), msgCode, accountIds);
    }

    /**
     * 查询广播历史的集团
     *
     * @param msgFid 历史id
     * @return DC_id
     */
    private static String queryDCIDsFromHistory(String msgFid) {
        StringBuilder sb = new StringBuilder();
        try (DataSet rows = DB.queryDataSet("query broadcast history dc", DBRoute.base,
                "Select FBASEDATAID FROM T_MC_BROADCAST_DC_H WHERE FID IN (" + msgFid + ")")) {
            while (rows.hasNext()) {
                sb.append(rows.next().get("FBASEDATAID")).append(',');
            }
        }
        // Drops the trailing comma: rows 11 and 12 give "11,12," and then "11,12". No rows gives
        // an empty string, which the caller rejects.
        return StringUtils.removeEnd(sb.toString(), ",");
    }

    /**
     * 删除广播消息
     *
     * @param clusterId  环境ID
     * @param msgCode    消息ID
     * @param accountIds 账号ID，多账号以逗号隔开
     * @return boolean
     * @throws IOException 异常
     */
    public static boolean deleteBroadcast(Long clusterId, String msgCode, String accountIds) throws IOException {
        // 只要有一个账号删除失败就返回失败
        boolean hasFailed = false;
        // The URL is resolved once per cluster, as when sending.
        String mserviceUrl = UpgradeUtil.getMserviceUrl(clusterId);
        for (String accountId : accountIds.split(",")) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            // 获取accesstoken
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            // 撤回消息
            boolean deleteResult = MserviceApiUtil.messageDelete(mserviceUrl, accessToken,
                    tenantAlias, accountId, msgCode);
            // The loop continues after a failure, so every account still gets a delete attempt.
            if (!deleteResult) {
                hasFailed = true;
            }
        }
        return !hasFailed;
    }

    /**
     * 获取历史广播消息
     *
     * @param qFilters 过滤条件
     * @param oderBy   排序
     * @param start    开始
     * @param limit    数量
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getHistoryBroadcastMessage(String envIds, List<QFilter> qFilters, String oderBy, int start, int limit) {
        // The filter is added to the list the caller passed in, so that list is changed.
        if(!StringUtils.isEmpty(envIds)){
            qFilters.add(new QFilter("clusterid", "in", envIds.split(",")));
        }
        // msgcode is a yyyyMMddHHmmssSSS timestamp, so descending string order lists the newest
        // messages first.
        String oder = StringUtils.isEmpty(oderBy) ? "msgcode desc " : oderBy;
        ORM orm = ORM.create();
        // start and limit page the query. The DataSet is closed after it has been copied into a
        // plain collection.
        try (DataSet historyBroadcast = orm.queryDataSet("query broadcast history",
                "broadcast_history", getAllParams(), qFilters.toArray(new QFilter[0]), oder, start, limit)) {
            return orm.toPlainDynamicObjectCollection(historyBroadcast);
        }
    }

    /**
     * 所有需要查询的参数
     *
     * @return 所有需要查询的参数
     */
    private static String getAllParams() {
        // Adds the constant columns '1' to '4', named v_delete, v_cluster, v_datacenters and
        // v_message, to every returned row.
        String virtualColumns = String.format(" '1' as %s, '2' as %s, '3' as %s, '4' as %s",
                "v_delete", "v_cluster", "v_datacenters", "v_message");
        return "msgcode,message,sendtime,endtime,id,clusterid," + virtualColumns +
                ", " + "title" + "," + "datacenters";
    }
}
