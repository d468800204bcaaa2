package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Rejects an open task to a node of its process: the task is completed with the node's reject
 * decision, the target node and, when given, the participants the target node gets. A target
 * inside a fork is rejected to as a fork-inner reject.
 */
public class TaskRejectToInnerNodeCmd implements Command<Void> {
    private final Long taskId;
    private final Long userId;
    private final String targetNodeId;
    private final String message;
    private final List<String> assignParticipants;
    private final boolean useSequenceFlow;
    private final Map<String, Object> info;

    public TaskRejectToInnerNodeCmd(Long taskId, Long userId, String targetNodeId, String message,
            List<String> assignParticipants, boolean useSequenceFlow, Map<String, Object> info) {
        this.taskId = taskId;
        this.userId = userId;
        this.targetNodeId = targetNodeId;
        this.message = message;
        this.assignParticipants = assignParticipants;
        this.useSequenceFlow = useSequenceFlow;
        this.info = info;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        Map<String, Object> variables = new HashMap<>(16);
        if (info != null) {
            variables.putAll(info);
        }
        FlowElement element = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
                .getFlowElement(task.getTaskDefinitionKey());
        if (element instanceof UserTask && ((UserTask) element).getDecisionOptions() != null) {
            for (DecisionOption option : ((UserTask) element).getDecisionOptions()) {
                if ("reject".equalsIgnoreCase(option.getAuditType())) {
                    variables.put("auditNumber", option.getNumber());
                    variables.put("auditName", option.getName());
                    variables.put("decisionscene", option.getDecisionScene());
                    break;
                }
            }
        }
        variables.put("auditType", "reject");
        variables.put("auditMessage", message);
        boolean forkInner = useSequenceFlow && commandContext.getExecutionEntityManager()
                .findById(task.getExecutionId()).getParentId() != null
                && !task.getExecutionId().equals(task.getProcessInstanceId());
        variables.put("dynType", forkInner ? "rejectToForkInner" : "dynReject");
        variables.put("nextNodeId", targetNodeId);
        if (assignParticipants != null && !assignParticipants.isEmpty()) {
            variables.put("rejectParticipant", String.join(",", assignParticipants));
        }
        new CompleteTaskCmd(taskId, userId, variables, false).execute(commandContext);
        return null;
    }
}
