package kd.bos.workflow.bpmn.model;

/**
 * A node that splits or joins the flow.
 */
public abstract class Gateway extends FlowNode {

    private static final long serialVersionUID = -1836215432590384719L;

    public void setValues(Gateway otherElement) {
        super.setValues(otherElement);
    }
}
