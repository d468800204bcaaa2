package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.engine.impexp.Ignore;

/**
 * An element drawn in a process: a node or a sequence flow. It carries the node number, the
 * drawing style and the execution listeners.
 */
public abstract class FlowElement extends BaseElement implements WorkflowElement {

    private static final long serialVersionUID = 2962637286932862416L;

    protected String documentation;
    protected String style;
    protected boolean addSign;
    /** 动态走向：a flow or node made while the process runs, not drawn in the designer */
    protected boolean dynamic;
    protected List<ActivitiListener> executionListeners = new ArrayList<ActivitiListener>();

    @JsonIgnore
    @Ignore
    protected FlowElementsContainer parentContainer;
    @JsonIgnore
    @Ignore
    protected GraphIcon icon;
    @JsonIgnore
    @Ignore
    protected Map<String, Object> datas = new LinkedHashMap<String, Object>();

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

    /**
     * Dynamic when so set, or when made with the "is_dynamic_node" setting.
     */
    public boolean isDynamic() {
        return dynamic || "true".equalsIgnoreCase(getAttributeValue("is_dynamic_node"));
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * Display data of the element in a business flow graph.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public Map<String, Object> getDatas() {
        return datas;
    }

    public void setDatas(Map<String, Object> datas) {
        this.datas = datas;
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
    public String getBizIdentifyKey() {
        return null;
    }

    /**
     * The decisions a handler may take at this node; none by default.
     */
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
        setDynamic(otherElement.dynamic);
        executionListeners = new ArrayList<ActivitiListener>();
        if (otherElement.getExecutionListeners() != null) {
            for (ActivitiListener listener : otherElement.getExecutionListeners()) {
                executionListeners.add(listener.clone());
            }
        }
    }
}
