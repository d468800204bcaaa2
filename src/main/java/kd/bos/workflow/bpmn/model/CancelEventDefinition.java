package kd.bos.workflow.bpmn.model;

/**
 * Reacts to the cancelling of the activity it is attached to.
 */
public class CancelEventDefinition extends EventDefinition {

    private static final long serialVersionUID = -3745021858226315217L;

    @Override
    public CancelEventDefinition clone() {
        CancelEventDefinition clone = new CancelEventDefinition();
        clone.setValues(this);
        return clone;
    }
}
