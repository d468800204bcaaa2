package kd.bos.workflow.engine.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * 父流程信息: what the parent process handed to a sub-process when it started it, kept with the
 * sub-process's address record.
 */
public class ParentProcess {

    private Map<String, Object> variables;

    /**
     * A parent that handed nothing gives no parent record.
     */
    public static ParentProcess build(Map<String, Object> variables) {
        if (variables == null) {
            return null;
        }
        ParentProcess parentProcess = new ParentProcess();
        parentProcess.setVariables(new HashMap<>(variables));
        return parentProcess;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
