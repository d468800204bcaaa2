package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * The user nodes a process has passed (other than the given node), in the order first passed:
 * each as {"id", "name"}. These are the nodes the given node can be rejected to. A process that
 * has passed no user node gives an empty list.
 */
public class TaskGetRejectInnerNodesCmd implements Command<List<Map<String, Object>>> {
    private final Long processInstanceId;
    private final String activityId;

    public TaskGetRejectInnerNodesCmd(Long processInstanceId, String activityId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        Set<String> seen = new LinkedHashSet<>();
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (HistoricActivityInstanceEntity actInst : commandContext.getHistoricActivityInstanceEntityManager()
                .findByProcessInstanceId(processInstanceId)) {
            String id = actInst.getActivityId();
            if (id == null || id.equals(activityId) || !BpmnModelUtil.instanceofUserTask(actInst.getActivityType())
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
