package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The id of the open task of a bill that the user takes part in.
 */
public class GetTaskIdByBusinessKeyAndUserIdCmd implements Command<Long> {
    private final String businessKey;
    private final Long userId;

    public GetTaskIdByBusinessKeyAndUserIdCmd(String businessKey, Long userId) {
        this.businessKey = businessKey;
        this.userId = userId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndUserId(businessKey, userId);
    }
}
