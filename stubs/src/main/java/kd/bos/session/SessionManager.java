// Stand-in for the Cosmic host's session manager: the live sign-in sessions of this process.
package kd.bos.session;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    public static void addSession(String sessionId) {
        SESSIONS.add(sessionId);
    }

    public static boolean isAlive(String sessionId) {
        return sessionId != null && SESSIONS.contains(sessionId);
    }

    public static void removeSession(String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
        }
    }
}
