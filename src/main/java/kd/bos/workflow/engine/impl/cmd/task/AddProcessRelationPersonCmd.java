package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Makes users related to a process instance (they may then open it), as an operation log of the
 * next step.
 */
public class AddProcessRelationPersonCmd implements Command<Void> {
    private final Long processInstanceId;
    private final List<Long> userIds;

    public AddProcessRelationPersonCmd(Long processInstanceId, List<Long> userIds) {
        this.processInstanceId = processInstanceId;
        this.userIds = userIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (userIds == null || userIds.isEmpty()) {
            return null;
        }
        int step = commandContext.getOperationLogEntityManager().calculateLogStep(processInstanceId);
        commandContext.getOperationLogEntityManager().addProcessRelationPerson(processInstanceId, userIds, step);
        return null;
    }
}
