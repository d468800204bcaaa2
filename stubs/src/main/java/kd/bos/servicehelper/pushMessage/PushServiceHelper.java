/* Stand-in for the host platform's web socket push: nothing is pushed; each message is kept in SENT and in the host outbox. */
package kd.bos.servicehelper.pushMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.message.Outbox;

public final class PushServiceHelper {
    /** The messages that would have been pushed: action, parameter and users. */
    public static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<>();

    private PushServiceHelper() {
    }

    public static void sendWebSocketAction(String action, Object param, List<?> users) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("action", action);
        msg.put("param", param);
        msg.put("users", users);
        SENT.add(msg);
        Outbox.keep("push", action, msg);
    }
}
