/*
 * Checks message broadcasting to a cluster's data centres. One test calls the APIs directly: the
 * plain broadcast, a disabled data centre being rejected, the V2 displayed broadcast and the
 * search by message id. It checks delivery through MserviceMessages and the T_MC_BROADCAST history
 * tables. The other test broadcasts from the cluster list's dialog, then opens the history list,
 * previews one entry and withdraws it. The helpers build clusters, tenants and data centres and
 * locate child pages and list rows in returned states.
 */
package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.outside.MserviceMessages;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 接口向集群的数据中心广播、展示、查询消息；集群列表的消息广播、广播历史、预览与撤回
 */
class BroadcastTest {

    /**
     * kv holds alternating String keys and values. A non-String key fails the cast, and an odd
     * length throws on the missing value.
     */
    static JSONObject api(String api, Object... kv) throws Exception {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return TestHost.api(api, p);
    }

    /** 服务地址指向 mservice 替身的集群、其租户 */
    static long cluster(String cluster, String tenant) throws Exception {
        // The cluster is created through EditCluster, and a tenant is put on it. Its id is then
        // read back by number.
        api("EditCluster", "operation", "new", "clusterNumber", cluster, "clusterName", cluster + "名",
                "zkUrl", "127.0.0.1:2181", "serviceUrl", "http://127.0.0.1:18091/ierp", "description", "test");
        api("CreateTenantService", "tenantId", tenant, "enterpriseName", tenant + "租户", "envNum", cluster);
        return EnvironmentService.getEnvironmentId(cluster);
    }

    /**
     * Saves a data centre under the tenant, with enable stored as "1" or "0", and returns the
     * generated id.
     */
    static long dc(String tenant, String number, boolean enable) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("number", number);
        dc.set("name", number + "名");
        dc.set("tenantid", TenantService.getTenantIdByNumber(tenant));
        dc.set("enable", enable ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc.getLong("id");
    }

    private static long count(String sql, Object... params) {
        // sql is appended after FROM, so callers pass the table plus WHERE. A result with no row
        // counts as 0.
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM " + sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void apiBroadcastsToEachDataCentre() throws Exception {
        long env = cluster("c_bc", "t_bc");
        long dc1 = dc("t_bc", "bc1", true);
        long dc2 = dc("t_bc", "bc2", true);
        long off = dc("t_bc", "bc3", false);
        // accountIds is a comma-separated list of data-centre ids, and errorcode 100 marks
        // success.
        JSONObject rs = api("MessageBroadcastService", "clusterNum", "c_bc", "accountIds", dc1 + "," + dc2,
                "title", "停机通知", "message", "今晚升级", "duringTime", 30);
        assertEquals(100, rs.getIntValue("errorcode"), rs.toJSONString());
        // Each target gets exactly one message, whose accountIds holds only that data centre's id.
        for (long dc : new long[]{dc1, dc2}) {
            Map<String, JSONObject> msgs = MserviceMessages.messages("t_bc", String.valueOf(dc));
            assertEquals(1, msgs.size());
            JSONObject msg = msgs.values().iterator().next();
            assertEquals(String.valueOf(dc), msg.getString("accountIds"));
            assertEquals("今晚升级", msg.getString("message"));
        }
        // One call makes one history header for the cluster with one detail row per data centre.
        // The subquery works only while exactly one header exists.
        assertEquals(1, count("T_MC_BROADCAST_H WHERE FCLUSTERID = ?", env));
        assertEquals(2, count("T_MC_BROADCAST_DC_H WHERE FID = (SELECT FID FROM T_MC_BROADCAST_H WHERE FCLUSTERID = ?)", env));
        // 紧接着的第二条广播有自己的消息编码，不覆盖第一条
        api("MessageBroadcastService", "clusterNum", "c_bc", "accountIds", String.valueOf(dc1),
                "title", "补充", "message", "明早恢复", "duringTime", 30);
        // The second broadcast adds a message instead of replacing one, so dc1 now holds two.
        assertEquals(2, MserviceMessages.messages("t_bc", String.valueOf(dc1)).size());

        // A disabled data centre in the list makes the call fail with a description naming it, and
        // that data centre gets nothing.
        assertEquals("数据中心[" + off + "]未启用", api("MessageBroadcastService", "clusterNum", "c_bc",
                "accountIds", dc1 + "," + off, "title", "t", "message", "m", "duringTime", 30).getString("description"));
        assertTrue(MserviceMessages.messages("t_bc", String.valueOf(off)).isEmpty());

        // V2 returns data keyed by data-centre id. Each value is JSON text whose data.msgId is
        // collected into msgInfo for the search.
        JSONObject shown = api("MessageBroadcastServiceV2", "clusterNum", "c_bc", "accountIds", dc1 + "," + dc2,
                "title", "公告", "content", "新功能上线", "toAll", "true", "showType", "1", "validTime", "60")
                .getJSONObject("data");
        JSONArray msgInfo = new JSONArray();
        for (long dc : new long[]{dc1, dc2}) {
            JSONObject info = new JSONObject();
            info.put("dcId", String.valueOf(dc));
            info.put("msgId", JSONObject.parseObject(shown.getString(String.valueOf(dc))).getJSONObject("data").getString("msgId"));
            msgInfo.add(info);
        }
        // The search answers in the same shape, one JSON string per data centre, with the content
        // as it was sent.
        JSONObject found = api("MessageBroadcastSearch", "clusterNum", "c_bc", "msgInfo", msgInfo).getJSONObject("data");
        for (long dc : new long[]{dc1, dc2}) {
            assertEquals("新功能上线", JSONObject.parseObject(found.getString(String.valueOf(dc))).getJSONObject("data")
                    .getString("content"));
        }
    }

    private static JSONObject open(Map<String, Object> body) throws Exception {
        return TestHost.post(TestHost.ADMIN, "/form/open", body).getJSONObject("state");
    }

    private static JSONObject state(String pageId) throws Exception {
        return TestHost.post(TestHost.ADMIN, "/form/state?pageId=" + pageId, new JSONObject()).getJSONObject("state");
    }

    /**
     * Scans children from the last one, so the most recently opened page of that form wins, and
     * fails with the whole state when none matches.
     */
    private static String child(JSONObject state, String formId) {
        JSONArray kids = state.getJSONArray("children");
        for (int i = kids.size() - 1; i >= 0; i--) {
            if (formId.equals(kids.getJSONObject(i).getString("formId"))) {
                return kids.getJSONObject(i).getString("pageId");
            }
        }
        throw new AssertionError("no child page " + formId + ": " + state);
    }

    /**
     * Returns the first row whose field equals String.valueOf(value), so numeric and string values
     * compare as text.
     */
    private static int row(JSONObject list, String field, Object value) {
        JSONArray rows = list.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(value).equals(rows.getJSONObject(i).getString(field))) {
                return i;
            }
        }
        throw new AssertionError("no row " + field + "=" + value + ": " + rows);
    }

    @Test
    void clusterListBroadcastsShowsHistoryAndWithdraws() throws Exception {
        long env = cluster("c_bcf", "t_bcf");
        long dc = dc("t_bcf", "bcf1", true);
        // A broadcast on another cluster must stay out of c_bcf's history, which is why exactly
        // two rows are expected later.
        cluster("c_bcf_other", "t_bcf_other");
        api("MessageBroadcastService", "clusterNum", "c_bcf_other", "accountIds", String.valueOf(dc("t_bcf_other", "bcf2", true)),
                "title", "别的集群", "message", "m", "duringTime", 10);

        JSONObject list = open(Collections.singletonMap("billFormId", "mc_environment_entity"));
        String listId = list.getString("pageId");
        // The row index comes from the list state taken at open, and msgbroadcast acts on the
        // selected cluster.
        TestHost.event(listId, "type", "select", "rows", new int[]{row(list, "number", "c_bcf")});
        String page = child(TestHost.event(listId, "type", "itemClick", "key", "toolbarap", "item", "msgbroadcast"),
                "message_broadcast");
        TestHost.event(page, "type", "setValue", "key", "title", "value", "维护通知");
        TestHost.event(page, "type", "setValue", "key", "duringtime", "value", 60);
        // The rich-text HTML reaches the data centre unchanged as the message.
        TestHost.event(page, "type", "setValue", "key", "richtexteditorap", "value", "<p>周六维护</p>");
        TestHost.event(page, "type", "f7", "key", "datacenters", "ids", Collections.singletonList(dc));
        TestHost.event(page, "type", "itemClick", "key", "toolbarap", "item", "broadcast");
        JSONObject state = TestHost.event(page, "type", "confirm", "result", "Yes");
        assertTrue(state.getJSONArray("messages").toJSONString().contains("消息广播成功。"), state.toJSONString());
        Map<String, JSONObject> msgs = MserviceMessages.messages("t_bcf", String.valueOf(dc));
        assertEquals("<p>周六维护</p>", msgs.values().iterator().next().getString("message"));
        // A second broadcast through the API gives c_bcf two history rows.
        api("MessageBroadcastService", "clusterNum", "c_bcf", "accountIds", String.valueOf(dc),
                "title", "补充", "message", "明早恢复", "duringTime", 10);

        // The cluster is selected again before broadcasthistory, which opens a bos_list child.
        TestHost.event(listId, "type", "select", "rows", new int[]{row(list, "number", "c_bcf")});
        String historyId = child(TestHost.event(listId, "type", "itemClick", "key", "toolbarap", "item", "broadcasthistory"),
                "bos_list");
        JSONObject history = state(historyId);
        JSONArray rows = history.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        assertEquals(2, rows.size(), rows.toJSONString());
        int first = row(history, "title", "维护通知");
        assertEquals(String.valueOf(env), rows.getJSONObject(first).getString("clusterid"));
        // v_datacenters shows data-centre names, not ids.
        assertEquals("bcf1名", rows.getJSONObject(first).getString("v_datacenters"));

        // The v_message hyperlink opens a preview page that renders the stored HTML in htmlap.
        String preview = child(TestHost.event(historyId, "type", "hyperlink", "field", "v_message", "row", first),
                "mc_broadcast_preview");
        assertEquals("<p>周六维护</p>", state(preview).getJSONObject("controls").getJSONObject("htmlap").getString("content"));

        // 撤回一条，另一条仍在
        TestHost.event(historyId, "type", "hyperlink", "field", "v_delete", "row", first);
        state = TestHost.event(historyId, "type", "confirm", "result", "Yes");
        assertTrue(state.getJSONArray("messages").toJSONString().contains("消息撤回成功。"), state.toJSONString());
        // Only the second message remains after the first is withdrawn.
        assertEquals("[明早恢复]", MserviceMessages.messages("t_bcf", String.valueOf(dc)).values().stream()
                .map(m -> m.getString("message")).collect(Collectors.toList()).toString());
    }
}
