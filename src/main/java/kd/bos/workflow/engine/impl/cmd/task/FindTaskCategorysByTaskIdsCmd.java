/*
 * Passes the id array unchanged to the task entity manager's category lookup, with no checks of
 * its own.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The category of each of the given tasks.
 */
public class FindTaskCategorysByTaskIdsCmd implements Command<DynamicObjectCollection> {
    /**
     * Holds the caller's array itself, so changes the caller makes before execute are seen.
     */
    private final Long[] taskIds;

    public FindTaskCategorysByTaskIdsCmd(Long[] taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().findTaskCategorysByTaskIds(taskIds);
    }
}
