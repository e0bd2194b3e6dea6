// Stand-in for DATA1, the data platform that MC reports tenants to (mc.cnf dataOne.url, POST /dataone/tenants):
// it takes the rows of a report (data[].message {dbname, tablename, ctime, keyvalue}), keeps each tenant row
// (keyvalue, by its tenantid) and answers errcode 0; a report without rows or tenant ids is refused.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataOneServer {

    public static final String PREFIX = "/dataone/";

    private static final Map<String, JSONObject> TENANTS = new ConcurrentHashMap<>();

    private DataOneServer() {
    }

    static void register(StandInServer server) {
        server.route(PREFIX, DataOneServer::take);
    }

    /** 已收到的租户数据（按租户编码），没有时为 null */
    public static JSONObject tenant(String tenantId) {
        return TENANTS.get(tenantId);
    }

    private static void take(HttpExchange ex) throws IOException {
        JSONObject req = StandInServer.json(StandInServer.body(ex));
        JSONArray data = req.getJSONArray("data");
        if (!"POST".equals(ex.getRequestMethod()) || data == null || data.isEmpty()) {
            answer(ex, 1, "上报数据为空");
            return;
        }
        List<JSONObject> rows = new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); i++) {
            JSONObject msg = data.getJSONObject(i).getJSONObject("message");
            String keyValue = msg == null ? null : msg.getString("keyvalue");
            JSONObject row = keyValue == null ? null : JSON.parseObject(keyValue);
            if (row == null || row.getString("tenantid") == null) {
                answer(ex, 2, "第" + (i + 1) + "条数据缺少tenantid");
                return;
            }
            row.put("tablename", msg.getString("tablename"));
            rows.add(row);
        }
        rows.forEach(r -> TENANTS.put(r.getString("tenantid"), r));
        answer(ex, 0, "success");
    }

    private static void answer(HttpExchange ex, int code, String description) throws IOException {
        JSONObject rs = new JSONObject();
        rs.put("errcode", code);
        rs.put("description", description);
        StandInServer.sendJson(ex, 200, rs);
    }
}
