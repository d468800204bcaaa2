/*
 * Calculates the participants of one node. It resolves the BPMN model (by definition id when
 * non-empty, else by instance id) and finds the node. It then picks an execution: the task's own
 * execution first, else the execution whose id is the process instance id. For a user task with a
 * participant setting, it wraps that execution in a PreComputatorExecutionEntityImpl and asks the
 * engine's participant calculator for user ids. Every outcome is a ParticipantScope holding the
 * node id, the user ids and the given bill.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Calculates the participants of a user node of a running process, seen from a task's execution
 * (else the process instance), on the given bill (the bill as stored when none is given), without
 * changing the process. The scheme id and business key name the caller's process and bill.
 */
public class GetNodeParticipantCmd implements Command<ParticipantScope> {
    private final String schemeId;
    private final String businessKey;
    private final String nodeId;
    private final Long processDefinitionId;
    private final Long processInstanceId;
    private final Long taskId;
    private final DynamicObject bill;

    public GetNodeParticipantCmd(String schemeId, String businessKey, String nodeId, Long processDefinitionId,
            Long processInstanceId, Long taskId, DynamicObject bill) {
        this.schemeId = schemeId;
        this.businessKey = businessKey;
        this.nodeId = nodeId;
        this.processDefinitionId = processDefinitionId;
        this.processInstanceId = processInstanceId;
        this.taskId = taskId;
        this.bill = bill;
    }

    @Override
    public ParticipantScope execute(CommandContext commandContext) {
        // With a definition id, the instance id is still passed along with it. Without one, the
        // model is found from the instance id alone.
        BpmnModel model = WfUtils.isNotEmpty(processDefinitionId)
                ? ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId)
                : ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
        FlowElement element = model.getFlowElement(nodeId);
        ExecutionEntity execution = null;
        // The task's own execution is preferred. An unknown task id, or a task whose execution is
        // gone, leaves execution null, so the instance lookup below is tried.
        if (taskId != null) {
            kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity task = commandContext.getTaskEntityManager()
                    .findById(taskId);
            execution = task == null ? null : commandContext.getExecutionEntityManager().findById(task.getExecutionId());
        }
        if (execution == null && processInstanceId != null) {
            // This fallback uses the process instance id as an execution id.
            execution = commandContext.getExecutionEntityManager().findById(processInstanceId);
        }
        // An unknown node id (null element), a node that is not a user task, a user task without a
        // participant setting, or no execution at all each give an empty user list instead of an
        // exception.
        if (!(element instanceof UserTask) || execution == null || ((UserTask) element).getParticipant() == null) {
            return new ParticipantScope(nodeId, new ArrayList<>(), bill);
        }
        // The cast requires the manager to have returned an ExecutionEntityImpl. The calculation
        // then runs on the wrapper instead of the execution itself, with a transient
        // "isPreComputator" flag for whatever reads that variable during calculation.
        PreComputatorExecutionEntityImpl scope = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) execution);
        scope.setTransientVariable("isPreComputator", true);
        if (bill != null) {
            // A bill is set only when one is given, so a null bill leaves the scope with the bill
            // it already has.
            scope.setTransientBill(bill);
        }
        UserTask node = (UserTask) element;
        // The kind "participant" is passed together with the node's own participant setting.
        // Plugins are included, as the method name states.
        List<Long> userIds = commandContext.getProcessEngineConfiguration().getParticipantCalculator()
                .getUserIdsWithPlugin("participant", scope, node, model, node.getParticipant().getParticipant());
        return new ParticipantScope(nodeId, userIds, bill);
    }
}
