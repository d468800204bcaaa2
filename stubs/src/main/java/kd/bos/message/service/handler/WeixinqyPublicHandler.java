/* Stand-in for the host platform's public-account chat sender: kept in the host outbox. */
package kd.bos.message.service.handler;

import java.util.Map;

import kd.bos.message.Outbox;
import kd.bos.message.api.WeixinqyMessageInfo;

public class WeixinqyPublicHandler {
    public static Map<String, Object> sendMessage(WeixinqyMessageInfo info) {
        return Outbox.keep("weixinqypublic", "message", info);
    }

    public static Map<String, Object> dealMessage(WeixinqyMessageInfo info) {
        return Outbox.keep("weixinqypublic", "message.deal", info);
    }
}
