/* Stand-in for the host platform's message event listeners: what would be pushed to listening clients is kept in the host outbox. */
package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.message.Outbox;

public class MessageEventListenerUtils {
    public static void subscribeMsgResult(String userIds, String formId, MessageEventType type, Object messageId, Map<String, Object> params) {
        Map<String, Object> m = new HashMap<>();
        m.put("users", userIds);
        m.put("formId", formId);
        m.put("type", type);
        m.put("messageId", messageId);
        m.put("params", params);
        Outbox.keep("client", "event", m);
    }

    /** Content worked out by a business plug-in (registered as plugin.<name>, with a method calculateMessageContent(Map)); empty when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> calculateMessageContent(String plugin, Map<String, Object> params) {
        Object p = kd.bos.service.HostRegistry.newInstance(kd.bos.service.HostRegistry.get("plugin." + plugin));
        if (p == null) {
            return new HashMap<>();
        }
        Object r = kd.bos.service.LocalDispatchService.call(p, "calculateMessageContent", params);
        return r instanceof Map ? (Map<String, Object>) r : new HashMap<>();
    }
}
