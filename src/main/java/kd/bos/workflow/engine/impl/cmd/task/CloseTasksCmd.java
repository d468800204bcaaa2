/*
 * Asks the task entity manager for the open tasks among the ids. For each, it clears the
 * participants' to-dos and then deletes the entity through TaskHelper with reason "closed". Ids
 * without an open task are skipped, and a null or empty list does nothing.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Closes open tasks without handling them: each is deleted as "closed" (its history kept) and its
 * to-dos with it.
 */
public class CloseTasksCmd implements Command<Void> {
    private final List<Long> taskIds;

    public CloseTasksCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (taskIds == null || taskIds.isEmpty()) {
            return null;
        }
        for (TaskEntity task : commandContext.getTaskEntityManager().findByTaskIds(taskIds)) {
            // Runs before the delete, so the participant list is read from the task while it still
            // exists.
            commandContext.getMessageService().deleteToDo(task.getId(), new java.util.ArrayList<>(task.getParticipants()));
            commandContext.getTaskHelper().deleteTaskEntity(task, "closed", false, true);
        }
        return null;
    }
}
