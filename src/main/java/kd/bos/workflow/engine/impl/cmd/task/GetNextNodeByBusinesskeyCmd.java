package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The nodes a bill's process goes to next when the current user approves the bill's open task
 * (the user's own task first, else the first open task); empty when the bill has none.
 */
public class GetNextNodeByBusinesskeyCmd implements Command<List<Map<String, Object>>> {
    private final String businessKey;

    public GetNextNodeByBusinesskeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByBusinessKey(businessKey);
        if (tasks.isEmpty()) {
            return new ArrayList<>();
        }
        Long own = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndUserId(businessKey,
                RequestContext.get().getCurrUserId());
        TaskEntity task = tasks.get(0);
        for (TaskEntity t : tasks) {
            if (t.getId().equals(own)) {
                task = t;
            }
        }
        Map<String, Object> variables = new HashMap<>(4);
        variables.put("auditType", "approve");
        return new GetNextUseableUserTaskNodeCmd(businessKey, task, variables).execute(commandContext);
    }
}
