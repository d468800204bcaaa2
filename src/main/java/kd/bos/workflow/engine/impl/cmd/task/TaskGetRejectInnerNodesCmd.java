package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The user nodes an open task's process has passed before it (other than the task's own node),
 * in the order first passed: each as {"id", "name"}. These are the nodes it can be rejected to.
 */
public class TaskGetRejectInnerNodesCmd implements Command<List<Map<String, Object>>> {
    private final Long taskId;
    private final String activityId;

    public TaskGetRejectInnerNodesCmd(Long taskId, String activityId) {
        this.taskId = taskId;
        this.activityId = activityId;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        String current = activityId == null ? task.getTaskDefinitionKey() : activityId;
        Set<String> seen = new LinkedHashSet<>();
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (HistoricActivityInstanceEntity actInst : commandContext.getHistoricActivityInstanceEntityManager()
                .findByProcessInstanceId(task.getProcessInstanceId())) {
            String id = actInst.getActivityId();
            if (id == null || id.equals(current) || !BpmnModelUtil.instanceofUserTask(actInst.getActivityType())
                    || !seen.add(id)) {
                continue;
            }
            Map<String, Object> node = new HashMap<>(2);
            node.put("id", id);
            node.put("name", actInst.getActivityName());
            nodes.add(node);
        }
        return nodes;
    }
}
