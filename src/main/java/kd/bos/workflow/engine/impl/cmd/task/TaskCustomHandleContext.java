package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

/**
 * The agent context of a task opened from a custom (non-process) form, with the custom
 * parameters the form was opened with and the task's own variables.
 */
public class TaskCustomHandleContext extends AgentTaskHandleContext {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> customParams = new HashMap<>();
    private Map<String, Object> variables = new HashMap<>();

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
