// Host internal: the sign-in stand-in. A request names its signed-in mc_user by number in header X-MC-User; the user's
// request context (user id, account and tenant from settings host.accountId / host.tenantId, client IP of the connection)
// is set on the handling thread, with one live web session per user as the host keeps it.
package kd.bos.host.web;

import com.sun.net.httpserver.HttpExchange;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.instance.Instance;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SessionManager;

public final class HostSession {

    public static final String USER_HEADER = "X-MC-User";
    private static final String SESSION_KEY_TYPE = "";

    private HostSession() {
    }

    /** 建立当前线程的请求上下文；未指明用户或用户不存在时为未登录，返回 null */
    public static RequestContext begin(HttpExchange ex) {
        RequestContext.set(null);
        String number = ex.getRequestHeaders().getFirst(USER_HEADER);
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne("mc_user", "id",
                new QFilter[]{new QFilter("number", "=", number.trim())});
        if (user == null) {
            return null;
        }
        RequestContext rc = new RequestContext();
        rc.setUserId(String.valueOf(user.getLong("id")));
        rc.setAccountId(System.getProperty("host.accountId"));
        rc.setTenantId(System.getProperty("host.tenantId"));
        rc.setClient(LoginClientEnum.WEB.name());
        rc.setLoginIP(ex.getRemoteAddress().getAddress().getHostAddress());
        rc.setClientUrl("http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath());
        rc.setRequestId(UUID.randomUUID().toString());
        keepSession(rc);
        RequestContext.set(rc);
        return rc;
    }

    public static void end() {
        RequestContext.set(null);
    }

    private static void keepSession(RequestContext rc) {
        String key = Instance.getClusterName() + rc.getAccountId() + "_" + rc.getUserId() + "_" + LoginClientEnum.WEB;
        if (!SessionManager.isAlive(CacheLoginData.getAttribute(SESSION_KEY_TYPE, key))) {
            String sessionId = UUID.randomUUID().toString();
            SessionManager.addSession(sessionId);
            CacheLoginData.setAttribute(SESSION_KEY_TYPE, key, sessionId);
        }
    }
}
