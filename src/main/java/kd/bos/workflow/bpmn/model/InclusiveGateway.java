package kd.bos.workflow.bpmn.model;

/**
 * A gateway that takes every outgoing flow whose condition holds.
 */
public class InclusiveGateway extends Gateway {

    private static final long serialVersionUID = 6349521703312446163L;

    @Override
    public InclusiveGateway clone() {
        InclusiveGateway clone = new InclusiveGateway();
        clone.setValues(this);
        return clone;
    }
}
