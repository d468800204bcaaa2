/* Stand-in for the host platform's message service. */
package kd.bos.message.api;

import java.util.Map;

public interface IMessageService {
    Map<String, Object> dingdingTodo(DingdingTodoInfo info);

    Map<String, Object> dingdingMessage(DingdingMessageInfo info);

    Map<String, Object> dingdingUpdateProcessInstanceState(String state, String processInstanceId);

    Map<String, Object> sendWeixinqyMessage(WeixinqyMessageInfo info);

    /** The cache hash tag of an account. */
    String getHashTag(String accountId);
}
