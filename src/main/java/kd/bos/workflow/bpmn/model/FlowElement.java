package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.engine.impexp.Ignore;

/**
 * An element drawn in a process: a node or a sequence flow. It carries the node number, the
 * drawing style and the execution listeners.
 */
public abstract class FlowElement extends BaseElement {

    private static final long serialVersionUID = 2962637286932862416L;

    protected String documentation;
    protected String style;
    protected boolean addSign;
    protected List<ActivitiListener> executionListeners = new ArrayList<ActivitiListener>();

    @JsonIgnore
    @Ignore
    protected FlowElementsContainer parentContainer;
    @JsonIgnore
    @Ignore
    protected GraphIcon icon;

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public boolean isAddSign() {
        return addSign;
    }

    public void setAddSign(boolean addSign) {
        this.addSign = addSign;
    }

    public List<ActivitiListener> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<ActivitiListener> executionListeners) {
        this.executionListeners = executionListeners;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public FlowElementsContainer getParentContainer() {
        return parentContainer;
    }

    public void setParentContainer(FlowElementsContainer parentContainer) {
        this.parentContainer = parentContainer;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public GraphIcon getIcon() {
        return icon;
    }

    public void setIcon(GraphIcon icon) {
        this.icon = icon;
    }

    /**
     * The key that groups records of this node in business identification; none by default.
     */
    @JsonIgnore
    public String getBizIdentifyKey() {
        return null;
    }

    /**
     * The decisions a handler may take at this node; none by default.
     */
    @JsonIgnore
    public List<DecisionOption> getDecisionOptions() {
        return new ArrayList<DecisionOption>(0);
    }

    @Override
    public abstract FlowElement clone();

    /**
     * Copies the common values; the listeners are cloned one by one.
     */
    public void setValues(FlowElement otherElement) {
        super.setValues(otherElement);
        setDocumentation(otherElement.getDocumentation());
        setStyle(otherElement.getStyle());
        setAddSign(otherElement.isAddSign());
        executionListeners = new ArrayList<ActivitiListener>();
        if (otherElement.getExecutionListeners() != null) {
            for (ActivitiListener listener : otherElement.getExecutionListeners()) {
                executionListeners.add(listener.clone());
            }
        }
    }
}
