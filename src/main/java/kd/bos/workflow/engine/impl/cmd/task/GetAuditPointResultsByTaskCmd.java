/*
 * Builds one AuditPointResult per audit point configured on the node of an open task. It loads the
 * task and finds its node in the BPMN model of the task's definition and instance. It then checks
 * each point with GetAuditPointValueCmd.matches against the task's execution, so the pass flag
 * follows the same rule check as that command.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The audit points of an open task's node, each checked on the task's bill and process variables:
 * number, shown name, whether it is met, and its instruction.
 */
public class GetAuditPointResultsByTaskCmd implements Command<List<AuditPointResult>> {
    private final Long taskId;

    public GetAuditPointResultsByTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<AuditPointResult> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // An unknown task id fails with the task-not-found error instead of returning an empty
        // list.
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        List<AuditPointResult> results = new ArrayList<>();
        FlowElement element = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
                .getFlowElement(task.getTaskDefinitionKey());
        // A node that is not an audit task, or an audit task without a point model or point list,
        // gives an empty list rather than an error.
        if (!(element instanceof AuditTask) || ((AuditTask) element).getAuditPointModel() == null
                || ((AuditTask) element).getAuditPointModel().getAuditPoints() == null) {
            return results;
        }
        // The task's execution is the variable scope that the rule conditions read.
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(task.getExecutionId());
        for (AuditPoint point : ((AuditTask) element).getAuditPointModel().getAuditPoints()) {
            AuditPointResult result = new AuditPointResult();
            result.setTaskId(taskId);
            result.setAuditPointNumber(point.getNumber());
            result.setAuditPointName(new LocaleString(point.getDisplayname() != null ? point.getDisplayname() : point.getName()));
            // The key prefix is processDefinitionId_businessKey, and matches appends
            // _pointId_auditPoint; for definition 5, bill 9 and point p1 the condition key is
            // 5_9_p1_auditPoint.
            result.setPass(GetAuditPointValueCmd.matches(point, execution, task.getProcessDefinitionId() + "_" + task.getBusinessKey()));
            result.setMessage(point.getInstruction());
            results.add(result);
        }
        return results;
    }
}
