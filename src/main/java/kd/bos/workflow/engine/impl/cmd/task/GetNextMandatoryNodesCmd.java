package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The next user-task nodes of a process instance's open tasks (on approval) whose participants must
 * be named by hand, because none could be calculated; none when the process has no open task.
 */
public class GetNextMandatoryNodesCmd implements Command<List<Map<String, Object>>> {
    private final Long procInstId;

    public GetNextMandatoryNodesCmd(Long procInstId) {
        this.procInstId = procInstId;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procInstId)) {
            Map<String, Object> variables = new HashMap<>(4);
            variables.put("auditType", "approve");
            for (Map<String, Object> node : new GetNextUseableUserTaskNodeCmd(task.getBusinessKey(), task, variables)
                    .execute(commandContext)) {
                Object users = node.get("users");
                if (users instanceof Collection && ((Collection<?>) users).isEmpty()) {
                    result.add(node);
                }
            }
        }
        return result;
    }
}
