/*
 * Fills a TaskCustomHandleContext with the agent data from the inherited
 * getAgentTaskHandleContextData and a copy of the custom parameters. When asked for, it also adds
 * process-level variable values. These are read from the runtime store unless the task comes from
 * history, and from the historic store when the runtime yields none.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Builds the context of a task opened from a custom form: the agent data, the custom parameters
 * handed over, and the process variables named in the custom parameter "procVariableNames".
 */
public class SetUpTaskCustomHandleContextCmd extends SetUpAgentTaskHandleContext
        implements Command<TaskCustomHandleContext> {
    private TashHandleParam param;

    public SetUpTaskCustomHandleContextCmd(TashHandleParam param) {
        this.param = param;
    }

    @Override
    public TaskCustomHandleContext execute(CommandContext commandContext) {
        TaskCustomHandleContext context = new TaskCustomHandleContext();
        getAgentTaskHandleContextData(commandContext, param, context);
        // Copied into a new map, so later changes to param's map do not reach the context.
        context.setCustomParams(new HashMap<>(param.getCustomParams()));
        TaskInfo task = context.getTask();
        Object names = param.getCustomParam("procVariableNames");
        // Without a task, a process instance id or a name list, no variables are set on the
        // context.
        if (task != null && WfUtils.isNotEmpty(task.getProcessInstanceId()) && WfUtils.isNotEmptyString(names)) {
            // Names are split on commas without trimming, so "a, b" asks for "a" and " b".
            String[] varNames = names.toString().split(",");
            java.util.List<ValueFields> vars = task.isFromHistory() ? null : commandContext.getVariableInstanceEntityManager()
                    .findVariableInstancesByProcessInstanceId(task.getProcessInstanceId(), varNames);
            if (vars == null || vars.isEmpty()) {
                vars = commandContext.getHistoricVariableInstanceEntityManager()
                        .findHistoricVariableInstancesByProcessInstanceId(task.getProcessInstanceId(), varNames);
            }
            Map<String, Object> values = new HashMap<>();
            if (vars != null) {
                for (ValueFields v : vars) {
                    // Only variables with no task id are kept, which leaves task-local values out.
                    // When two kept variables share a name, the later one wins.
                    if (v.getTaskId() == null) {
                        values.put(v.getName_2(), v.getValue());
                    }
                }
            }
            context.setVariables(values);
        }
        return context;
    }
}
