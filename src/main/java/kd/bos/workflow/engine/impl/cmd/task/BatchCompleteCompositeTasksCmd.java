package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Completes the tasks of a composite task together (task id -> completion variables, which may
 * name the "userId"), then chooses new composite tasks for what is left.
 */
public class BatchCompleteCompositeTasksCmd implements Command<Void> {
    private final Map<Long, Map<String, Object>> params;

    public BatchCompleteCompositeTasksCmd(Map<Long, Map<String, Object>> params) {
        this.params = params;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        List<Long> done = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> entry : params.entrySet()) {
            Map<String, Object> variables = entry.getValue() == null ? new HashMap<>() : new HashMap<>(entry.getValue());
            Object userId = variables.remove("userId");
            new CompleteTaskCmd(entry.getKey(), userId == null ? null : Long.valueOf(userId.toString()), variables, false)
                    .execute(commandContext);
            done.add(entry.getKey());
        }
        new RevoteCompositeTaskIdCmd(done).execute(commandContext);
        return null;
    }
}
