package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.engine.impl.bpmn.behavior.CustomTaskBehaviorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;

/**
 * Creates a custom task (one from outside a process) from what the caller describes, through
 * CustomTaskBehaviorUtil. The result holds "success", "description" and, on success, "data".
 */
public class CreateCustomTaskCmd implements Command<Map<String, Object>> {
    private final TaskEntityInfo taskEntityInfo;

    public CreateCustomTaskCmd(TaskEntityInfo taskEntityInfo) {
        this.taskEntityInfo = taskEntityInfo;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        return CustomTaskBehaviorUtil.createTask(commandContext, taskEntityInfo);
    }
}
