/* Stand-in for the host platform's message centre notice channel: kept in the host outbox. */
package kd.bos.message.utils.personalSetting;

import kd.bos.message.Outbox;

public class MessageBussinessPublishUtil {
    public static void publishBizMessage(MessageBussinessInfo info) {
        Outbox.keep("messagecenter", info.getType(), info);
    }
}
