package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * How a user takes part in a task: the type of the record (participant before coordinate and
 * others), the task it belongs to and whether it was delegated to the user. Open records are
 * looked at before historic ones; an empty map means no part at all.
 */
public class GetParticipantInfoByTaskIdAndUserIdCmd implements Command<Map<String, Object>> {
    private final Long taskId;
    private final Long userId;

    public GetParticipantInfoByTaskIdAndUserIdCmd(Long taskId, Long userId) {
        this.taskId = taskId;
        this.userId = userId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> info = new HashMap<>(4);
        List<IdentityLinkEntity> links = commandContext.getIdentityLinkEntityManager().findByQueryFilters(
                new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId)});
        IdentityLinkEntity link = null;
        for (IdentityLinkEntity l : links) {
            if (link == null || "participant".equals(l.getType())) {
                link = l;
            }
        }
        if (link != null) {
            put(info, link.getType(), link.getTaskId(), link.getDelegateId());
            return info;
        }
        HistoricIdentityLinkEntity hiLink = null;
        for (HistoricIdentityLinkEntity l : commandContext.getHistoricIdentityLinkEntityManager()
                .findHistoricIdentityLinksByTaskIdUserId(taskId, userId)) {
            if (hiLink == null || "participant".equals(l.getType())) {
                hiLink = l;
            }
        }
        if (hiLink != null) {
            put(info, hiLink.getType(), hiLink.getTaskId(), hiLink.getDelegateId());
        }
        return info;
    }

    private void put(Map<String, Object> info, String type, Long realTaskId, Long delegateId) {
        info.put("mapKeyForIdentityLinkType", type);
        info.put("realTaskId", realTaskId);
        info.put("isDelegte", WfUtils.isNotEmpty(delegateId) ? Boolean.TRUE : Boolean.FALSE);
    }
}
