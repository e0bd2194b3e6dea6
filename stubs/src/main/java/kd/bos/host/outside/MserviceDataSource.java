// Stand-in for a managed Cosmic cluster's data source calls of its mservice (the Mservice stand-in):
// kapi/app/cm/updatedatasource (the OLAP data source) and kapi/app/bgbd/bgupdatedatasource (the budget OLAP one);
// each keeps the data source it was last sent per tenant and data centre (the token's account).
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MserviceDataSource {

    public static final String OLAP = "kapi/app/cm/updatedatasource";
    public static final String BUDGET = "kapi/app/bgbd/bgupdatedatasource";

    /** 调用路径|租户|数据中心 -> 数据源 */
    private static final Map<String, JSONObject> SOURCES = new ConcurrentHashMap<>();

    private MserviceDataSource() {
    }

    static void register() {
        Mservice.on(OLAP, (ex, login, body) -> update(OLAP, ex, login, body));
        Mservice.on(BUDGET, (ex, login, body) -> update(BUDGET, ex, login, body));
    }

    /** 租户数据中心最近一次收到的数据源，没有时为 null */
    public static JSONObject get(String path, String tenant, String dcId) {
        return SOURCES.get(path + "|" + tenant + "|" + dcId);
    }

    private static void update(String path, HttpExchange ex, Mservice.Login login, String body) throws IOException {
        JSONObject source = StandInServer.json(body);
        JSONObject rs = new JSONObject();
        String missing = null;
        for (String key : new String[]{"serveraddress", "port", "username"}) {
            if (source.getString(key) == null || source.getString(key).isEmpty()) {
                missing = key;
                break;
            }
        }
        if (missing != null) {
            rs.put("status", false);
            rs.put("errorCode", "400");
            rs.put("message", missing + "不能为空");
        } else {
            SOURCES.put(path + "|" + login.tenant + "|" + login.account, source);
            rs.put("status", true);
            rs.put("errorCode", "0");
            rs.put("message", "数据源已更新：" + source.getString("serveraddress") + ":" + source.getString("port"));
        }
        StandInServer.sendJson(ex, 200, rs);
    }
}
