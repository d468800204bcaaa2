/*
 * Loads the parent task and reads the behaviour of the node its execution is on. Only a parallel
 * multi-instance behaviour leads to any change; otherwise the command returns without doing
 * anything. For that behaviour it records the existing child task ids, appends the user to the
 * parent's member list, and raises the instance count. It then has the behaviour add one instance
 * for the user. Every child task not in the earlier record is completed with CompleteTaskCmd.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaCommonMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Adds to a countersign (Yunzhijia) parent task one child task of a user and completes it at once
 * with the given decision and opinion, so that it counts in the vote. The member is added as the
 * countersign's own multi-instance behaviour adds instances (its own execution and child task under
 * the parent task), and the parent task's members and count take it in.
 */
public class AddOneYunzhijiaCompletedChildTaskCmd implements Command<Void> {
    private final AddYunzhijiaTaskParam param;

    public AddOneYunzhijiaCompletedChildTaskCmd(AddYunzhijiaTaskParam param) {
        this.param = param;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        TaskEntity parent = taskEntityManager.findById(param.getParentTaskId());
        // A missing parent task is an error, not a silent no-op.
        if (parent == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        // 父任务在多实例根上
        ExecutionEntity multiExecution = parent.getExecution();
        FlowElement node = multiExecution.getCurrentFlowElement();
        Object behavior = node instanceof FlowNode ? ((FlowNode) node).getBehavior() : null;
        // For any other behaviour, including a non-flow-node element, nothing is added or
        // completed.
        if (behavior instanceof ParallelMultiInstanceBehavior) {
            // The child ids are taken before addInstances, so the difference afterwards is exactly
            // the children it created; only those are completed.
            Set<Long> existed = new HashSet<>();
            for (TaskEntity child : taskEntityManager.findTasksByParentTaskId(parent.getId())) {
                existed.add(child.getId());
            }
            // Members are comma-separated user ids: null or empty becomes just the user id, and
            // "101,102" with user 103 becomes "101,102,103". No check is made for a user already
            // listed.
            String members = (String) parent.getVariableLocal(YunzhijiaCommonMultiInstanceBehavior.TEAM_MEMBERS);
            parent.setVariableLocal(YunzhijiaCommonMultiInstanceBehavior.TEAM_MEMBERS,
                    WfUtils.isEmpty(members) ? String.valueOf(param.getUserId()) : members + "," + param.getUserId());
            // Expects the count variable to be set on the parent task; it is raised by one for the
            // single added instance.
            Integer count = (Integer) parent.getVariableLocal(ParallelMultiInstanceBehavior.NUMBER_OF_INSTANCES);
            parent.setVariableLocal(ParallelMultiInstanceBehavior.NUMBER_OF_INSTANCES, count + 1);
            ((ParallelMultiInstanceBehavior) behavior).addInstances(multiExecution, Collections.singletonList(param.getUserId()));
            // Queried again after addInstances so the new child tasks are included.
            for (TaskEntity child : taskEntityManager.findTasksByParentTaskId(parent.getId())) {
                if (!existed.contains(child.getId())) {
                    complete(commandContext, child);
                }
            }
        }
        return null;
    }

    private void complete(CommandContext commandContext, TaskEntity child) {
        // Copied so the caller's variables are not changed; auditNumber and auditMessage replace
        // any entries of the same name.
        Map<String, Object> variables = new HashMap<>(param.getVariables());
        variables.put("auditNumber", param.getAuditNumber());
        variables.put("auditMessage", param.getAuditMessage());
        new CompleteTaskCmd(child.getId(), param.getUserId(), variables, false).execute(commandContext);
    }
}
