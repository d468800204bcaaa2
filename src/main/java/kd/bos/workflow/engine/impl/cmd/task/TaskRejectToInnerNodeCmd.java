/*
 * Turns a reject to a chosen node into an ordinary task completion. It loads the open task and
 * resolves the process's BPMN model, then checks that the first entry of rejectNodes is a flow
 * node in that model. It then builds the completion variables: the caller's info, the decision
 * picked from the current user task's options, the audit type and message, the jump type and the
 * target node. CompleteTaskCmd then runs with these variables in the same command context. Entries
 * of rejectNodes after the first are never read.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Rejects an open task to a node of its process: the task is completed with the given reject
 * decision (the node's first reject decision when the number names none) and the first of the
 * given nodes as the target. A target inside a fork is rejected to as a fork-inner reject.
 */
public class TaskRejectToInnerNodeCmd implements Command<Void> {
    private final Long taskId;
    private final Long userId;
    private final String auditNumber;
    private final String message;
    private final List<String> rejectNodes;
    private final boolean useSequenceFlow;
    private final Map<String, Object> info;

    public TaskRejectToInnerNodeCmd(Long taskId, Long userId, String auditNumber, String message,
            List<String> rejectNodes, boolean useSequenceFlow, Map<String, Object> info) {
        this.taskId = taskId;
        this.userId = userId;
        this.auditNumber = auditNumber;
        this.message = message;
        this.rejectNodes = rejectNodes;
        this.useSequenceFlow = useSequenceFlow;
        this.info = info;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
        String targetNodeId = rejectNodes == null || rejectNodes.isEmpty() ? null : rejectNodes.get(0);
        // A null or empty list, an id that names no element, and an id naming a non-node element
        // such as a sequence flow all fail alike. The id, or "null", is the message argument.
        if (targetNodeId == null || !(model.getFlowElement(targetNodeId) instanceof FlowNode)) {
            throw new KDException(WFErrorCode.illegAlargumentException(), String.valueOf(targetNodeId));
        }
        // The caller's info is copied first, so the keys put afterwards (auditType, auditMessage,
        // dynType, nextNodeId and any decision keys) override same-named entries from it.
        Map<String, Object> variables = new HashMap<>(16);
        if (info != null) {
            variables.putAll(info);
        }
        FlowElement element = model.getFlowElement(task.getTaskDefinitionKey());
        if (element instanceof UserTask && ((UserTask) element).getDecisionOptions() != null) {
            DecisionOption decision = null;
            // An option whose number equals auditNumber wins and stops the loop; until then the
            // first option with audit type "reject" (any case) is kept as the fallback. Example:
            // options [A approve, R1 reject, R2 reject] with auditNumber "R2" give R2, while
            // auditNumber "X" runs to the end and gives R1.
            for (DecisionOption option : ((UserTask) element).getDecisionOptions()) {
                if (option.getNumber() != null && option.getNumber().equals(auditNumber)) {
                    decision = option;
                    break;
                }
                if (decision == null && "reject".equalsIgnoreCase(option.getAuditType())) {
                    decision = option;
                }
            }
            // When nothing matches and no option is a reject, no number, name or scene is set, and
            // the completion goes on with auditType alone.
            if (decision != null) {
                variables.put("auditNumber", decision.getNumber());
                variables.put("auditName", decision.getName());
                variables.put("decisionscene", decision.getDecisionScene());
            }
        }
        variables.put("auditType", "reject");
        variables.put("auditMessage", message);
        // Fork-inner needs all three conditions: the flag is set, the task's execution has a
        // parent, and that execution is not the process instance itself. Otherwise the jump is a
        // plain dynamic reject.
        boolean forkInner = useSequenceFlow && commandContext.getExecutionEntityManager()
                .findById(task.getExecutionId()).getParentId() != null
                && !task.getExecutionId().equals(task.getProcessInstanceId());
        variables.put("dynType", forkInner ? "rejectToForkInner" : "dynReject");
        variables.put("nextNodeId", targetNodeId);
        // Executed directly with this command's context, so the completion is part of the same
        // command rather than a separately run one.
        new CompleteTaskCmd(taskId, userId, variables, false).execute(commandContext);
        return null;
    }
}
