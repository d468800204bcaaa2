/*
 * Holds form-opening state on top of AgentTaskHandleContext. The model and the node are transient,
 * so they do not travel when the context is serialized. The maps and strings do travel with it.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.api.DefaultWorkflowElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;

/**
 * The agent context of a task form plus the process model, the node, the composite tasks shown
 * with it, the process variables the form reads, the page parameter and the start app.
 */
public class TaskHandleContext extends AgentTaskHandleContext {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so after deserialization these are null until they are set again.
     */
    private transient BpmnModel bpmnModel;
    private transient UserTask flowElement;
    private Map<Long, DefaultWorkflowElement> relateTaskInfos;
    private Map<String, Object> variables = new HashMap<>();
    private String pageParameter;
    private String documentation;
    private String startAppId;

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    public void setBpmnModel(BpmnModel bpmnModel) {
        this.bpmnModel = bpmnModel;
    }

    public UserTask getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(UserTask flowElement) {
        this.flowElement = flowElement;
    }

    public Map<Long, DefaultWorkflowElement> getRelateTaskInfos() {
        return relateTaskInfos;
    }

    public void setRelateTaskInfos(Map<Long, DefaultWorkflowElement> relateTaskInfos) {
        this.relateTaskInfos = relateTaskInfos;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * A null map is replaced by an empty one, so variables is never null and getVaraibleValue
     * needs no null check. A non-null map is stored as given.
     */
    public void setVariables(Map<String, Object> variables) {
        this.variables = variables == null ? new HashMap<>() : variables;
    }

    /**
     * Returns null both for a name that is missing and for a name mapped to null.
     */
    public Object getVaraibleValue(String name) {
        return variables.get(name);
    }

    public String getPageParameter() {
        return pageParameter;
    }

    public void setPageParameter(String pageParameter) {
        this.pageParameter = pageParameter;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getStartAppId() {
        return startAppId;
    }

    public void setStartAppId(String startAppId) {
        this.startAppId = startAppId;
    }
}
