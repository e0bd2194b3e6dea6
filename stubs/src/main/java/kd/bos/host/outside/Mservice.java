// Stand-in for a managed Cosmic cluster's mservice HTTP API, at the cluster's service URL
// http://127.0.0.1:<outside.http.port>/ierp/. Core: api/upgradeLogin.do gives a token per tenant alias and account
// (data centre); the other calls check the token (headers accessToken, tenantAlias) and are added with on(path, call).
// Any other GET sends a file of its folder (<outside.http.dir>/ierp/...).
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Mservice {

    public static final String PREFIX = "/ierp/";

    /** 一次 mservice 调用：请求、令牌所属的租户与账套、请求体 */
    public interface Call {
        void handle(HttpExchange ex, Login login, String body) throws IOException;
    }

    /** 令牌所属的租户别名与账套（数据中心 id） */
    public static final class Login {
        public final String tenant;
        public final String account;

        Login(String tenant, String account) {
            this.tenant = tenant;
            this.account = account;
        }
    }

    private static final Map<String, Call> CALLS = new ConcurrentHashMap<>();
    private static final Map<String, Login> TOKENS = new ConcurrentHashMap<>();

    private Mservice() {
    }

    static void register(StandInServer server) {
        server.route(PREFIX, ex -> dispatch(server, ex));
    }

    /** 登记一个需要令牌的调用，path 相对于服务地址，如 "kapi/app/base/showMessage" */
    public static void on(String path, Call call) {
        CALLS.put(path, call);
    }

    private static void dispatch(StandInServer server, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length()).replaceFirst("^/+", "");
        String body = StandInServer.body(ex);
        if ("api/upgradeLogin.do".equals(path)) {
            login(ex, body);
            return;
        }
        Call call = CALLS.get(path);
        if (call == null) {
            file(server, ex, path);
            return;
        }
        Login login = TOKENS.get(String.valueOf(ex.getRequestHeaders().getFirst("accessToken")));
        String alias = ex.getRequestHeaders().getFirst("tenantAlias");
        if (login == null || alias != null && !alias.equals(login.tenant)) {
            JSONObject rs = new JSONObject();
            rs.put("success", false);
            rs.put("state", "error");
            rs.put("errorCode", "401");
            rs.put("message", "accessToken无效");
            StandInServer.sendJson(ex, 401, rs);
            return;
        }
        call.handle(ex, login, body);
    }

    private static void login(HttpExchange ex, String body) throws IOException {
        JSONObject req = StandInServer.json(body);
        String account = req.getString("accountId");
        String tenant = req.getString("tenantid");
        JSONObject rs = new JSONObject();
        if (account == null || account.isEmpty() || tenant == null || tenant.isEmpty()) {
            rs.put("state", "error");
            rs.put("errorMsg", "accountId或tenantid为空");
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, new Login(tenant, account));
            JSONObject data = new JSONObject();
            data.put("access_token", token);
            rs.put("state", "success");
            rs.put("data", data);
        }
        StandInServer.sendJson(ex, 200, rs);
    }

    private static void file(StandInServer server, HttpExchange ex, String path) throws IOException {
        Path dir = server.getDir().resolve("ierp");
        Path file = dir.resolve(path).normalize();
        if (!"GET".equals(ex.getRequestMethod()) || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            StandInServer.send(ex, 404, "text/plain; charset=utf-8",
                    ("not found: " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandInServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }
}
