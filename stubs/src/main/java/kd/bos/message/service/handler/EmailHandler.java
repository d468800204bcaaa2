/* Stand-in for the host platform's mail sender: the mail is kept in the host outbox. */
package kd.bos.message.service.handler;

import java.util.Map;

import kd.bos.message.Outbox;
import kd.bos.message.api.EmailInfo;

public class EmailHandler {
    public static Map<String, Object> sendEmail(EmailInfo info, boolean sendAll, String notifyType) {
        return Outbox.keep("email", notifyType, info);
    }
}
