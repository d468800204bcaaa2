/*
 * Validates the BPMN model of a process instance during a test run. It takes the process
 * definition id from the execution when one is given and found, loads the model through
 * ProcessDefinitionUtil with the process instance id, and runs ValidateProcessByBpmnModelCmd on
 * it. Any validation error aborts with a KDBizException whose message names the task and each
 * failing activity.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.validation.ValidationError;

/**
 * 测试运行时校验流程实例所用的模型，有错误时抛出，说明中列出出错节点。
 */
public class ValidateBpmnNodeCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private Long executionId;
    private Long taskId;

    public ValidateBpmnNodeCmd(Long procInstId, Long executionId, Long taskId) {
        this.procInstId = procInstId;
        this.executionId = executionId;
        this.taskId = taskId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or unknown execution leaves procDefId null, so getBpmnModel receives only
        // procInstId to go on.
        ExecutionEntity execution = executionId == null ? null
            : commandContext.getExecutionEntityManager().findById(executionId);
        Long procDefId = execution == null ? null : execution.getProcessDefinitionId();
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(procDefId, procInstId);
        List<ValidationError> errors = new ValidateProcessByBpmnModelCmd(model, null).execute(commandContext);
        if (errors != null && !errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (ValidationError error : errors) {
                // Each error adds "activityId: description; ", e.g. errors x on node A and y on
                // node B, with taskId 7, give the message "task 7: A: x; B: y; ".
                sb.append(error.getActivityId()).append(": ").append(error.getDefaultDescription()).append("; ");
            }
            throw new KDBizException(String.format("task %s: %s", taskId, sb));
        }
        return null;
    }
}
