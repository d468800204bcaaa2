package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The next nodes of an open task (on approval) whose participants must be named by hand, because
 * none could be calculated.
 */
public class GetNextMandatoryNodesCmd implements Command<List<Map<String, Object>>> {
    private final Long taskId;

    public GetNextMandatoryNodesCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        Map<String, Object> variables = new HashMap<>(4);
        variables.put("auditType", "approve");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> node : new GetNextUseableUserTaskNodeCmd(task.getBusinessKey(), task, variables)
                .execute(commandContext)) {
            Object users = node.get("users");
            if (node.get("nextNode") != null && (users == null || (users instanceof Collection && ((Collection<?>) users).isEmpty()))) {
                result.add(node);
            }
        }
        return result;
    }
}
