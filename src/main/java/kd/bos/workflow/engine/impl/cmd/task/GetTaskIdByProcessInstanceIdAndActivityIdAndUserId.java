package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The id of the open task at a node of a process instance that the user takes part in.
 */
public class GetTaskIdByProcessInstanceIdAndActivityIdAndUserId implements Command<Long> {
    private final Long processInstanceId;
    private final String activityId;
    private final Long userId;

    public GetTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.userId = userId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().findTaskIdByProcessInstanceIdAndActivityIdAndUserId(
                processInstanceId, activityId, userId);
    }
}
