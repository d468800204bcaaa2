package kd.bos.workflow.bpmn.model;

import java.util.Collection;

/**
 * Something that holds flow elements by id.
 */
public interface FlowElementsContainer {

    FlowElement getFlowElement(String id);

    Collection<FlowElement> getFlowElements();

    void addFlowElement(FlowElement element);

    void removeFlowElement(String elementId);
}
