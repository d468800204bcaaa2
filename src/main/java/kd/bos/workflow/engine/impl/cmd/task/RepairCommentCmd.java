/*
 * Loads the comments in the time range through GetTaskCommentsByTimeAndCreateDateCmd. It refreshes
 * each one's copied fields with TaskHelper.updateHiCommentRedundancyFieldFromOtherTable and writes
 * it back, all within the caller's command context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Date;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * Fills again, for the comments made between two times, the fields copied from their task and
 * process (bill, subject, names, ...).
 */
public class RepairCommentCmd implements Command<Void> {
    private final Date startTime;
    private final Date endTime;

    public RepairCommentCmd(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        for (CommentEntity comment : new GetTaskCommentsByTimeAndCreateDateCmd(startTime, endTime, "time", 0, Boolean.FALSE)
                .execute(commandContext)) {
            // Only open tasks are looked up. A comment without a task id, or whose task is already
            // handled, reaches the helper with a null task.
            TaskEntity task = comment.getTaskId() == null ? null : commandContext.getTaskEntityManager().findById(comment.getTaskId());
            TaskHelper.updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment);
            // Every comment found is written back, whether or not the helper changed it.
            commandContext.getCommentEntityManager().update(comment);
        }
        return null;
    }
}
