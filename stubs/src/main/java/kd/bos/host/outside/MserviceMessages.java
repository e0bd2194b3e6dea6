// Stand-in for the message calls of a managed Cosmic cluster's mservice (on Mservice, token checked there):
// kapi/app/portal/fetchMessagePush and msgPushDelete (broadcast messages by msgCode), kapi/app/base/showMessage
// (stores a message, answers its id) and kapi/app/base/searchMessage?msgId= (answers it); messages are kept per
// tenant and data centre (the account of the token).
package kd.bos.host.outside;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MserviceMessages {

    /** 租户别名/数据中心 -> 消息ID -> 消息 */
    private static final Map<String, Map<String, JSONObject>> MESSAGES = new ConcurrentHashMap<>();

    private MserviceMessages() {
    }

    static void register() {
        Mservice.on("kapi/app/portal/fetchMessagePush", (ex, login, body) -> {
            JSONObject msg = StandInServer.json(body);
            store(login).put(msg.getString("msgCode"), msg);
            answer(ex, true, null, null);
        });
        Mservice.on("kapi/app/portal/msgPushDelete", (ex, login, body) -> {
            String msgCode = StandInServer.json(body).getString("msgCode");
            boolean removed = store(login).remove(msgCode) != null;
            answer(ex, removed, removed ? null : "消息不存在：" + msgCode, null);
        });
        Mservice.on("kapi/app/base/showMessage", (ex, login, body) -> {
            String msgId = UUID.randomUUID().toString().replace("-", "");
            store(login).put(msgId, StandInServer.json(body));
            JSONObject data = new JSONObject();
            data.put("msgId", msgId);
            answer(ex, true, null, data);
        });
        Mservice.on("kapi/app/base/searchMessage", (ex, login, body) -> {
            String msgId = StandInServer.params(ex, null).get("msgId");
            JSONObject msg = msgId == null ? null : store(login).get(msgId);
            answer(ex, msg != null, msg == null ? "消息不存在：" + msgId : null, msg);
        });
    }

    /** 某租户数据中心现有的消息（宿主读取） */
    public static Map<String, JSONObject> messages(String tenantAlias, String accountId) {
        return new LinkedHashMap<>(MESSAGES.getOrDefault(tenantAlias + "/" + accountId, new LinkedHashMap<>()));
    }

    private static Map<String, JSONObject> store(Mservice.Login login) {
        return MESSAGES.computeIfAbsent(login.tenant + "/" + login.account, k -> new ConcurrentHashMap<>());
    }

    private static void answer(HttpExchange ex, boolean success, String message, Object data) throws IOException {
        JSONObject rs = new JSONObject();
        rs.put("success", success);
        rs.put("errorCode", success ? "0" : "404");
        rs.put("message", message);
        rs.put("data", data);
        StandInServer.sendJson(ex, 200, rs);
    }
}
