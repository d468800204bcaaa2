/*
 * Returns the runtime identity links of one task straight from the identity link entity manager's
 * lookup by task id, with no filtering, ordering or null handling of its own.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * The participants of an open task.
 */
public class GetIdentityLinksByTaskIdCmd implements Command<List<IdentityLinkEntity>> {
    private final Long taskId;

    public GetIdentityLinksByTaskIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {
        return commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
    }
}
