/*
 * Queries the identity link entity manager for every runtime identity link whose own parenttaskid
 * equals the given id, with no select list or ordering, and returns the manager's list. It matches
 * on that field directly rather than going through child task ids as
 * GetHiParticipantByParentTaskIdCmd does.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * The participants of the sign tasks (added signers) under a parent task.
 */
public class GetIdentityLinksByParentTaskIdCmd implements Command<List<IdentityLinkEntity>> {
    private final Long parentTaskId;

    public GetIdentityLinksByParentTaskIdCmd(Long parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {
        return commandContext.getIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("parenttaskid", "=", parentTaskId)});
    }
}
