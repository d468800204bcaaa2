/* Stand-in for the host platform's login session store: one CSRF token per global session. */
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static String getCSRFTokenValue(String globalSessionId) {
        if (globalSessionId == null) {
            return null;
        }
        return TOKENS.computeIfAbsent(globalSessionId, k -> UUID.randomUUID().toString());
    }
}
