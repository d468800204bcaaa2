/*
 * Builds the reject-to-parent targets from the parent execution. It loads the process model once,
 * from the execution's definition id and instance id, and picks historic activity instances by one
 * of two paths: a scan of the instance's history for a user task, or the task helper's list of
 * nodes before the current activity. Each distinct flow node among them becomes one item. The
 * item's users come from ParticipantCalculatorImpl.getRejectToBackUser and are then read from
 * bos_user.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Where a sub process's reject to its parent process leads: the parent's edit (submit) node for
 * the "...EditNode" scenes, else the user nodes the parent passed right before the call activity.
 * Each result holds "nextNode", "users" (bos_user id, name, picturefield, of the node's former
 * handlers), "isRejectToParentProcess" and "parentProcessInstanceId".
 */
public class GetNextNodeWhenRejectToParentProcessCmd implements Command<List<Map<String, Object>>> {
    /**
     * The parent process's execution. When it is null, execute returns an empty list.
     */
    private final ExecutionEntity superExecution;
    /**
     * Only an "EditNode" suffix changes the path taken; the value is also copied into every item.
     */
    private final String decisionScene;
    private final Map<String, Object> variables;

    public GetNextNodeWhenRejectToParentProcessCmd(ExecutionEntity superExecution, String decisionScene,
            Map<String, Object> variables) {
        this.superExecution = superExecution;
        this.decisionScene = decisionScene;
        this.variables = variables;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (superExecution == null) {
            return result;
        }
        Long procInstId = superExecution.getProcessInstanceId();
        Process process = ProcessDefinitionUtil.getProcess(superExecution.getProcessDefinitionId(), procInstId);
        List<HistoricActivityInstanceEntity> targets = new ArrayList<>();
        // A null scene takes the else branch. "EditNode" scenes keep only the first activity, in
        // the order the history manager returns, whose type is user-task-only, so they yield at
        // most one target.
        if (decisionScene != null && decisionScene.endsWith("EditNode")) {
            for (HistoricActivityInstanceEntity actInst : commandContext.getHistoricActivityInstanceEntityManager()
                    .findByProcessInstanceId(procInstId)) {
                if (BpmnModelUtil.instanceofUserTaskOnly(actInst.getActivityType())) {
                    targets.add(actInst);
                    break;
                }
            }
        } else {
            // The task helper supplies the activities that precede the parent's current activity
            // instance. Its list replaces the empty one created above.
            targets = commandContext.getTaskHelper().findLastNodes(procInstId, superExecution.getCurrentActInstId(), true);
        }
        ParticipantCalculatorImpl calculator = new ParticipantCalculatorImpl(commandContext.getProcessEngineConfiguration());
        // Node ids already emitted, so several historic instances of one node give a single item.
        // For example, targets A, B, A give items for A and B only.
        List<String> seen = new ArrayList<>();
        for (HistoricActivityInstanceEntity actInst : targets) {
            FlowElement element = process.getFlowElement(actInst.getActivityId());
            // Activity ids that resolve to nothing, or to an element that is not a flow node, are
            // skipped without an item.
            if (!(element instanceof FlowNode) || seen.contains(element.getId())) {
                continue;
            }
            seen.add(element.getId());
            List<Long> userIds = calculator.getRejectToBackUser(element, actInst);
            Map<String, Object> item = new HashMap<>(8);
            item.put("nextNode", element);
            item.put("users", QueryServiceHelper.query("bos_user", "id,name,picturefield",
                    new QFilter[] {new QFilter("id", "in", userIds == null ? new ArrayList<Long>() : userIds)}));
            item.put("isRejectToParentProcess", Boolean.TRUE);
            item.put("parentProcessInstanceId", procInstId);
            item.put("decisionScene", decisionScene);
            result.add(item);
        }
        return result;
    }
}
