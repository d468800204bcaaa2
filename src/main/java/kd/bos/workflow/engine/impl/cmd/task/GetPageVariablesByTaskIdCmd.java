/*
 * Reads two variables for an existing task. "pageParameter" comes from the task's local variables,
 * falling back to its execution. "dynParticipant" comes from the execution only. An unknown task
 * id throws taskNotFound.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * What was entered on the page when the task's process went on: the page parameter passed to the
 * node and the dynamic participants ("dynParticipant") of the process.
 */
public class GetPageVariablesByTaskIdCmd implements Command<Map<String, Object>> {
    private final Long taskId;

    public GetPageVariablesByTaskIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        Map<String, Object> result = new HashMap<>(4);
        // The task-local value wins. The execution is consulted only when the local one is null.
        Object page = task.getVariableLocal("pageParameter");
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(task.getExecutionId());
        // A missing execution, for example a task whose execution is no longer stored, leaves the
        // page parameter as the local value, possibly null.
        if (page == null && execution != null) {
            page = execution.getVariable("pageParameter");
        }
        result.put("pageParameter", page);
        // Both keys are always put, with null values when nothing is found, so callers always see
        // both keys.
        result.put("dynParticipant", execution == null ? null : execution.getVariable("dynParticipant"));
        return result;
    }
}
