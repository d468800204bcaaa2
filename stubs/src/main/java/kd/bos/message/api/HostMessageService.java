/* Stand-in for the host platform's message service: keeps what would go out in the host outbox. */
package kd.bos.message.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.id.ID;
import kd.bos.message.Outbox;

public class HostMessageService implements IMessageService {
    /**
     * A create answers the ids of the to-do it made (taskid); an old-style to-do (type "0") is made in the approval instance
     * given, or in a new one of the template given or of a new template, and the answer names both.
     */
    @Override
    public Map<String, Object> dingdingTodo(DingdingTodoInfo info) {
        Map<String, Object> r = Outbox.keep("dingding", "todo." + info.getTodoType(), info);
        boolean create = DingdingTodoOperateType.CREATE.getNumber().equals(info.getTodoType());
        boolean instance = create && "0".equals(info.getType());
        boolean newInstance = instance && (info.getProcessInstanceId() == null || info.getProcessInstanceId().isEmpty());
        r.put("processinstanceid", newInstance ? "dproc-" + ID.genStringId() : info.getProcessInstanceId());
        if (create) {
            r.put("taskid", String.valueOf(ID.genLongId()));
        }
        if (instance) {
            boolean newTpl = info.getTplProcessCode() == null || info.getTplProcessCode().isEmpty();
            r.put("tplid", newTpl ? "dtpl-" + ID.genStringId() : info.getTplProcessCode());
        }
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
