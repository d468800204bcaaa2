package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Builds the agent part of a task form's context: the task, its existence and the current user's
 * part in it.
 */
public class SetUpAgentTaskHandleContextCmd extends SetUpAgentTaskHandleContext
        implements Command<AgentTaskHandleContext> {
    private TashHandleParam param;

    public SetUpAgentTaskHandleContextCmd(TashHandleParam param) {
        this.param = param;
    }

    @Override
    public AgentTaskHandleContext execute(CommandContext commandContext) {
        AgentTaskHandleContext context = new AgentTaskHandleContext();
        getAgentTaskHandleContextData(commandContext, param, context);
        return context;
    }
}
