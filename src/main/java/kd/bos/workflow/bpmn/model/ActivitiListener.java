/*
 * Describes a listener on a process element with four strings and one Boolean on top of what
 * BaseElement holds. clone makes a copy whose attribute lists are its own, while the field values
 * themselves are shared.
 */
package kd.bos.workflow.bpmn.model;

/**
 * An execution or task listener: the event it listens to, and the class, expression or plugin
 * that runs.
 */
public class ActivitiListener extends BaseElement {

    private static final long serialVersionUID = 454230540271189225L;

    private String event;
    private String implementationType;
    private String implementation;
    private String operation;
    /**
     * A boxed Boolean, so it can stay null when never set as well as be true or false; clone
     * carries null over as null.
     */
    private Boolean userDefinied;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(String implementationType) {
        this.implementationType = implementationType;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Boolean getUserDefinied() {
        return userDefinied;
    }

    public void setUserDefinied(Boolean userDefinied) {
        this.userDefinied = userDefinied;
    }

    @Override
    public ActivitiListener clone() {
        ActivitiListener clone = new ActivitiListener();
        // setValues must come first: it fills id, name, type, number and fresh copies of the
        // extension attributes, and the listener's own fields are set after it.
        clone.setValues(this);
        clone.setEvent(event);
        clone.setImplementationType(implementationType);
        clone.setImplementation(implementation);
        clone.setOperation(operation);
        clone.setUserDefinied(userDefinied);
        return clone;
    }
}
