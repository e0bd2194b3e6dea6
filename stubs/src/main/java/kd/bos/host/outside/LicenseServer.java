// Stand-in for Kingdee's licence servers that mc.cnf names (license.*: the enterprise cloud platform under
// /license/private, the public-cloud licence service under /license/public/{tenantId}/{softwareCode}/{productInstanceCode},
// the partner ISV services under /license/isv and .../isv, .../dev). It issues no licence: every request is answered with a
// refusal, in the fields its callers read (errcode/description for the platform and public cloud, code/message for ISV),
// naming what was asked; each request is recorded.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenseServer {

    public static final String PREFIX = "/license/";

    /** 拒绝时的错误码（errcode 与 code） */
    private static final int REFUSED = 403;

    /** 收到的一次请求：路径与参数 */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();

    private LicenseServer() {
    }

    static void register(StandInServer server) {
        server.route(PREFIX, LicenseServer::refuse);
    }

    /** 至今收到的请求 */
    public static List<Request> requests() {
        return new ArrayList<>(REQUESTS);
    }

    private static void refuse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = StandInServer.params(ex, StandInServer.body(ex));
        REQUESTS.add(new Request(path, params));

        String msg = String.format("许可服务拒绝：%s没有可签发的许可", asked(path, params));
        JSONObject rs = new JSONObject();
        rs.put("errcode", REFUSED);
        rs.put("description", msg);
        rs.put("description_cn", msg);
        rs.put("code", REFUSED);
        rs.put("message", msg);
        StandInServer.sendJson(ex, 200, rs);
    }

    /** 请求所问的对象：按租户取许可时为租户，否则为产品实例或序列号 */
    private static String asked(String path, Map<String, String> params) {
        String[] seg = path.substring(PREFIX.length()).split("/");
        if (seg.length == 4) {
            return String.format("租户[%s]", seg[1]);
        }
        for (String key : new String[]{"prod_inst_code", "productInstanceCode", "sn", "productSN"}) {
            if (params.get(key) != null) {
                return String.format("[%s]", params.get(key));
            }
        }
        return "该请求";
    }
}
