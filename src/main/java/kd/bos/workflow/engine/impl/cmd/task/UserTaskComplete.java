/*
 * Checks that the task is still open and puts the audit result under "auditNumber" when one is
 * given. It then hands the task to the task helper to complete it for the user taken from the
 * current request context, since no user id is passed in.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Completes an open task with the given audit result (decision number) for the current user.
 */
public class UserTaskComplete implements Command<Void> {
    private final Long taskId;
    private final String auditResult;

    public UserTaskComplete(Long taskId, String auditResult) {
        this.taskId = taskId;
        this.auditResult = auditResult;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // A task that has already been completed is no longer in the open-task store, so it fails
        // here as not found.
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        Map<String, Object> variables = new HashMap<>(4);
        // A null result leaves the variables empty, and completion goes on without a decision
        // number.
        if (auditResult != null) {
            variables.put("auditNumber", auditResult);
        }
        commandContext.getTaskHelper().CompleteTask(task, RequestContext.get().getCurrUserId(), variables, false);
        return null;
    }
}
