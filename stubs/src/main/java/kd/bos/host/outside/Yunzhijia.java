// Stand-in for Yunzhijia's open API at the yzj.url of mc.cnf (http://127.0.0.1:<outside.http.port>/yzj):
// /openaccess/input/createCompany creates a work circle (company) for an account and answers its eid and key;
// the companies are kept by eid.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Yunzhijia {

    public static final String PREFIX = "/yzj/";

    private static final Map<String, JSONObject> COMPANIES = new ConcurrentHashMap<>();
    private static final AtomicLong EIDS = new AtomicLong(10109000L);

    private Yunzhijia() {
    }

    static void register(StandInServer server) {
        server.route(PREFIX + "openaccess/input/createCompany", Yunzhijia::createCompany);
    }

    /** 已建的工作圈（按 eid），没有时为 null */
    public static JSONObject company(String eid) {
        return COMPANIES.get(eid);
    }

    private static synchronized void createCompany(HttpExchange ex) throws IOException {
        JSONObject req = StandInServer.json(StandInServer.body(ex));
        String account = req.getString("account");
        String name = req.getString("companyname");
        JSONObject rs = new JSONObject();
        if (isEmpty(account) || isEmpty(name)) {
            rs.put("success", false);
            rs.put("error", "account或companyname为空");
        } else if (COMPANIES.values().stream().anyMatch(c -> name.equals(c.getString("companyname")))) {
            rs.put("success", false);
            rs.put("error", "工作圈[" + name + "]已存在");
        } else {
            JSONObject company = new JSONObject();
            company.put("eid", String.valueOf(EIDS.incrementAndGet()));
            company.put("account", account);
            company.put("name", req.getString("name"));
            company.put("companyname", name);
            company.put("key", Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
            COMPANIES.put(company.getString("eid"), company);
            JSONObject data = new JSONObject();
            data.put("eid", company.getString("eid"));
            data.put("key", company.getString("key"));
            rs.put("success", true);
            rs.put("data", data);
        }
        StandInServer.sendJson(ex, 200, rs);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
