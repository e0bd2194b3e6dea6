/*
 * Removes the current user's WEB session in the current account. logoff builds the login cache
 * key, reads the session ID stored under it in CacheLoginData, and passes that ID to
 * SessionManager.removeSession.
 */
package kd.bos.mc.utils;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.session.SessionManager;

/**
 * 按用户ID移除当前账套下该用户WEB端的会话
 */
public class SessionHelper {

    public static void logoff(long userId) {
        String cacheKey = getCachkeyByClient(String.valueOf(userId), RequestContext.get().getAccountId(),
                LoginClientEnum.WEB);
        String sessionId = CacheLoginData.getAttribute(getSessionKeyType(), cacheKey);
        SessionManager.removeSession(sessionId);
    }

    /**
     * The key joins cluster name, account ID, "_", user ID, "_" and client; it is null when the
     * client or user ID is null.
     */
    private static String getCachkeyByClient(String userId, String accountId, LoginClientEnum clientEnum) {
        String sessionId = null;
        if (clientEnum != null && userId != null) {
            sessionId = Instance.getClusterName() + accountId + "_" + userId
                    + "_" + clientEnum;
        }
        return sessionId;
    }

    private static String getSessionKeyType() {
        return "";
    }
}
