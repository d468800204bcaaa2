package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Base of the commands that handle one open task: it loads the task, refuses a missing or a
 * suspended one, and hands the task to the subclass.
 */
public abstract class AbstractCompleteTaskCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    protected Long taskId;

    protected AbstractCompleteTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        if (taskId == null) {
            throw new KDException(WFErrorCode.illegAlargumentException(), "taskId is null");
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        if (task.isSuspended()) {
            throw new KDBizException(getSuspendedTaskException());
        }
        return execute(commandContext, task);
    }

    protected abstract String execute(CommandContext commandContext, TaskEntity task);

    /** The message shown when the task's process is suspended. */
    protected abstract String getSuspendedTaskException();
}
