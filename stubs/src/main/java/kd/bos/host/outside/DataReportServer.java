// Stand-in for the product-improvement data report service (mc.cnf dataReport.url, POST
// /datareport/laddercs/ladderlog?project=...&store=...): a signed request (X-Api-ClientID, X-Api-Nonce,
// X-Api-TimeStamp, X-Api-Signature) is taken and answered description "ok"; its body is kept by project, the events
// of a JSON array one by one. Unsigned requests are refused.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataReportServer {

    public static final String PATH = "/datareport/laddercs/ladderlog";

    private static final String[] SIGN_HEADERS = {"X-Api-ClientID", "X-Api-Nonce", "X-Api-TimeStamp", "X-Api-Signature"};

    /** 收到的上报：项目及内容（事件数组中的各事件，或单个对象） */
    private static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();

    private DataReportServer() {
    }

    static void register(StandInServer server) {
        server.route(PATH, DataReportServer::take);
    }

    /** 某项目至今收到的上报内容 */
    public static List<JSONObject> received(String project) {
        List<JSONObject> rs = new ArrayList<>();
        for (JSONObject r : RECEIVED) {
            if (project.equals(r.getString("project"))) {
                rs.add(r.getJSONObject("content"));
            }
        }
        return rs;
    }

    private static void take(HttpExchange ex) throws IOException {
        String body = StandInServer.body(ex);
        Map<String, String> params = StandInServer.params(ex, null);
        JSONObject rs = new JSONObject();
        for (String header : SIGN_HEADERS) {
            String v = ex.getRequestHeaders().getFirst(header);
            if (v == null || v.isEmpty()) {
                rs.put("description", "error");
                rs.put("errorMsg", "缺少请求头" + header);
                StandInServer.sendJson(ex, 200, rs);
                return;
            }
        }
        String project = params.get("project");
        Object content = JSON.parse(body);
        List<Object> items = new ArrayList<>();
        if (content instanceof JSONArray) {
            items.addAll((JSONArray) content);
        } else {
            items.add(content);
        }
        for (Object item : items) {
            JSONObject r = new JSONObject();
            r.put("project", project);
            r.put("store", params.get("store"));
            r.put("content", item);
            RECEIVED.add(r);
        }
        rs.put("description", "ok");
        StandInServer.sendJson(ex, 200, rs);
    }
}
