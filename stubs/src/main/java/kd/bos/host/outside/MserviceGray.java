// Stand-in for the gray calls of a managed Cosmic cluster's mservice (on Mservice): api/mc/deploy/doDeploy.do with
// type releaseGray / stopGray {appGroup} (the data centre's gray version, known from the deploy tasks that carried
// the appGroup, is made the main version or stopped; once only), kapi/app/base/deleteGrayApp {appIds, appGroup}
// (the apps' gray rules are dropped). What each data centre was told is kept per data centre.
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MserviceGray {

    /** 每个数据中心（账套）结束的灰度版本：appGroup -> releaseGray|stopGray */
    private static final Map<String, Map<String, String>> ENDED = new ConcurrentHashMap<>();
    /** 每个数据中心删除灰度规则的请求 */
    private static final Map<String, List<JSONObject>> DELETED = new ConcurrentHashMap<>();

    private MserviceGray() {
    }

    static void register() {
        Mservice.on("kapi/app/base/deleteGrayApp", (ex, login, body) -> {
            DELETED.computeIfAbsent(login.account, k -> new CopyOnWriteArrayList<>()).add(StandInServer.json(body));
            JSONObject rs = new JSONObject();
            rs.put("success", true);
            StandInServer.sendJson(ex, 200, rs);
        });
    }

    /** 数据中心结束的灰度版本：appGroup -> releaseGray（完成灰度）|stopGray（终止灰度） */
    public static Map<String, String> ended(String account) {
        return ENDED.getOrDefault(account, new ConcurrentHashMap<>());
    }

    /** 完成或终止数据中心的灰度版本：须有带此 appGroup 的升级任务，且尚未结束 */
    static void operate(HttpExchange ex, Mservice.Login login, String type, JSONObject params) throws IOException {
        String appGroup = params.getString("appGroup");
        boolean deployed = MserviceDeploy.tasks(login.account).stream()
                .anyMatch(t -> appGroup != null && appGroup.equals(t.getJSONObject("params").getString("appGroup")));
        Map<String, String> ended = ENDED.computeIfAbsent(login.account, k -> new ConcurrentHashMap<>());
        JSONObject rs = new JSONObject();
        if (!deployed) {
            rs.put("success", false);
            rs.put("message", "灰度版本不存在：" + appGroup);
        } else if (ended.putIfAbsent(appGroup, type) != null) {
            rs.put("success", false);
            rs.put("message", "灰度版本已结束：" + appGroup + "（" + ended.get(appGroup) + "）");
        } else {
            rs.put("success", true);
        }
        StandInServer.sendJson(ex, 200, rs);
    }
}
