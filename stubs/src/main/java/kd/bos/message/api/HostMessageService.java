/* Stand-in for the host platform's message service: keeps what would go out in the host outbox. */
package kd.bos.message.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.message.Outbox;

/**
 * Records each send in Outbox rather than sending, returning its success map, plus the process
 * instance id for to-dos.
 */
public class HostMessageService implements IMessageService {
    @Override
    public Map<String, Object> dingdingTodo(DingdingTodoInfo info) {
        Map<String, Object> r = Outbox.keep("dingding", "todo." + info.getTodoType(), info);
        r.put("processinstanceid", info.getProcessInstanceId());
        return r;
    }

    @Override
    public Map<String, Object> dingdingMessage(DingdingMessageInfo info) {
        return Outbox.keep("dingding", "message", info);
    }

    @Override
    public Map<String, Object> dingdingUpdateProcessInstanceState(String state, String processInstanceId) {
        Map<String, Object> m = new HashMap<>();
        m.put("state", state);
        m.put("processInstanceId", processInstanceId);
        return Outbox.keep("dingding", "processinstance.state", m);
    }

    @Override
    public Map<String, Object> sendWeixinqyMessage(WeixinqyMessageInfo info) {
        return Outbox.keep("weixinqy", "message", info);
    }

    @Override
    public String getHashTag(String accountId) {
        return "{" + accountId + "}";
    }
}
