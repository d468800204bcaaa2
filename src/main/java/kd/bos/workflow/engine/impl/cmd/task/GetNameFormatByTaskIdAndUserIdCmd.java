package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * The names of users as the node of an open task is set to show them (with position, org, ...);
 * the plain user names when the task is no longer open.
 */
public class GetNameFormatByTaskIdAndUserIdCmd implements Command<Map<Long, kd.bos.dataentity.entity.ILocaleString>> {
    private final Long taskId;
    private final List<Long> userIds;

    public GetNameFormatByTaskIdAndUserIdCmd(Long taskId, List<Long> userIds) {
        this.taskId = taskId;
        this.userIds = userIds;
    }

    @Override
    public Map<Long, kd.bos.dataentity.entity.ILocaleString> execute(CommandContext commandContext) {
        if (userIds == null || userIds.isEmpty()) {
            return new HashMap<>();
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            return ParticipantHelper.getParticipantDisplayInfo(task, userIds);
        }
        Map<Long, kd.bos.dataentity.entity.ILocaleString> names = new HashMap<>();
        for (Long userId : userIds) {
            names.put(userId, WfUtils.findUserName(userId));
        }
        return names;
    }
}
