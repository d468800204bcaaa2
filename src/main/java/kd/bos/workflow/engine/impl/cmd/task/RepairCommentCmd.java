/*
 * Reads back the comments whose time lies in the given range through
 * GetTaskCommentsByTimeAndCreateDateCmd, passing "time", 0 and FALSE as they stand. For each
 * comment it finds the task, open or handled, and has TaskHelper refill the comment's copied
 * fields from it. It then writes each comment back, all in one command context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Date;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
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
            // A comment with no task id is still handled: TaskHelper gets a null task, and the
            // comment is still updated below.
            TaskEntity task = comment.getTaskId() == null ? null : findTask(commandContext, comment.getTaskId());
            TaskHelper.updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, comment);
            // Every listed comment is updated, whether or not TaskHelper changed anything on it.
            commandContext.getCommentEntityManager().update(comment);
        }
        return null;
    }

    /**
     * 意见所属的任务：待办中没有（已处理）时按其历史任务取
     */
    private TaskEntity findTask(CommandContext commandContext, Long taskId) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            return task;
        }
        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        // A handled task is wrapped in a new TaskEntityImpl, so TaskHelper gets a TaskEntity for
        // both kinds; null when neither table has the id.
        return hiTask == null ? null : new TaskEntityImpl(hiTask);
    }
}
