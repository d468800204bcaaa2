package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Base of the task model commands (create, transfer, delete a task): each handles a task in three
 * steps and tells its listeners before, during and after.
 */
public abstract class HandleTask {

    protected abstract void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables);

    protected abstract void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables);

    protected abstract void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables);
}
