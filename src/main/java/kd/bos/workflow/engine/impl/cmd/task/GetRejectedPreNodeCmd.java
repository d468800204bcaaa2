/*
 * Loads the open task, then its execution, and asks the task helper for the last nodes before the
 * execution's current activity instance (flag true). Each distinct activity id among those history
 * records becomes one WFFlowNode, in the order the helper returns them. A missing task stops the
 * command with an exception.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The user (audit) nodes the process passed right before an open task's node, those a "reject to
 * the previous node" goes back to.
 */
public class GetRejectedPreNodeCmd implements Command<List<WFFlowNode>> {
    private final Long taskId;

    public GetRejectedPreNodeCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<WFFlowNode> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // A missing task is an error here, not an empty list.
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        // The execution supplies the current activity instance id that anchors the backward
        // search.
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(task.getExecutionId());
        List<WFFlowNode> nodes = new ArrayList<>();
        // Keeps only the first record of each activity id, so a node visited twice is listed once:
        // records for A, B, A yield the nodes A and B.
        List<String> seen = new ArrayList<>();
        for (HistoricActivityInstanceEntity actInst : commandContext.getTaskHelper()
                .findLastNodes(task.getProcessInstanceId(), execution.getCurrentActInstId(), true)) {
            if (seen.contains(actInst.getActivityId())) {
                continue;
            }
            seen.add(actInst.getActivityId());
            WFFlowNode node = new WFFlowNode();
            node.setId(actInst.getActivityId());
            node.setType(actInst.getActivityType());
            // When the activity name is not a LocaleString (for example null), the activity id is
            // shown as the name.
            node.setName(actInst.getActivityName() instanceof LocaleString ? (LocaleString) actInst.getActivityName()
                    : new LocaleString(actInst.getActivityId()));
            nodes.add(node);
        }
        return nodes;
    }
}
