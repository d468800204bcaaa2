/* Stand-in for the host platform's enterprise chat to-do sender: kept in the host outbox. */
package kd.bos.message.service.handler;

import java.util.Map;

import kd.bos.message.Outbox;
import kd.bos.message.api.WeixinqyMessageInfo;

public class WeixinqyHandler {
    public static Map<String, Object> dealTodo(WeixinqyMessageInfo info) {
        return Outbox.keep("weixinqy", "todo.deal", info);
    }
}
