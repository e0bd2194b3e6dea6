// Stand-in for the Cosmic host's (mvc) SessionManager: the signed-in session's main page per root page.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class SessionManager {
    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();
    private final Map<String, String> mainPageIds = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return SESSIONS.computeIfAbsent(RequestContext.get().getUserId(), k -> new SessionManager());
    }

    public void putMainPageId(String rootPageId, String mainPageId) {
        mainPageIds.put(rootPageId, mainPageId);
    }

}
