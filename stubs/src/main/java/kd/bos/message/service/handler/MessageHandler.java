/* Stand-in for the host platform's SMS sender: the text is kept in the host outbox. */
package kd.bos.message.service.handler;

import java.util.Map;

import kd.bos.message.Outbox;
import kd.bos.message.api.ShortMessageInfo;

public class MessageHandler {
    public static Map<String, Object> sendShortMessage(ShortMessageInfo info, Map<String, Object> params, String notifyType) {
        return Outbox.keep("sms", notifyType, info);
    }

    public static Map<String, Object> sendNewShortMessage(ShortMessageInfo info, Map<String, Object> params, String notifyType) {
        return Outbox.keep("newshortMsg", notifyType, info);
    }
}
