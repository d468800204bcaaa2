/* Stand-in for the host platform's custom chat-app calls: kept in the host outbox; token and agent from settings. */
package kd.bos.message.service.handler;

import java.util.Map;

import kd.bos.message.Outbox;
import kd.bos.message.channel.cache.AccessTokenUtils;

public class DingdingHandler {
    public static String getCustomAccessToken() {
        return AccessTokenUtils.getAccessToken("dingding", System.getProperty("msgchannel.dingding.appkey"), null, null);
    }

    public static String getCustomAgentId() {
        return System.getProperty("msgchannel.dingding.agentid");
    }

    /** The link opened inside the chat app. */
    public static String wrapDingdingUrl(String url) {
        return url;
    }

    public static Object invokeCustomCreateTodo(Map<String, Object> params) {
        return Outbox.keep("dingding", "custom.todo.create", params);
    }

    public static Object invokeCustomDealTodo(Map<String, Object> params) {
        return Outbox.keep("dingding", "custom.todo.deal", params);
    }

    public static Object invokeCustomDeleteTodo(Map<String, Object> params) {
        return Outbox.keep("dingding", "custom.todo.delete", params);
    }

    public static Object invokeCustomSendMessage(Map<String, Object> params) {
        return Outbox.keep("dingding", "custom.message", params);
    }
}
