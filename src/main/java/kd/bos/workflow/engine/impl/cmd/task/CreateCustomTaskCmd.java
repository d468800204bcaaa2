package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.CreateTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Creates a custom task (one from outside a process) from what the caller describes. The result
 * holds "success", and "taskId" or the failure "message".
 */
public class CreateCustomTaskCmd implements Command<Map<String, Object>> {
    private final TaskEntityInfo taskEntityInfo;

    public CreateCustomTaskCmd(TaskEntityInfo taskEntityInfo) {
        this.taskEntityInfo = taskEntityInfo;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> result = new HashMap<>(4);
        CreateTaskCmd create = new CreateTaskCmd() {
            {
                this.taskEntityInfo = CreateCustomTaskCmd.this.taskEntityInfo;
            }
        };
        try {
            TaskInfo task = create.execute(commandContext);
            result.put("success", Boolean.TRUE);
            result.put("taskId", task.getId());
        } catch (KDException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
