/*
 * A parameter with a string value; clone copies the base values and the value.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A parameter of a wait-close event.
 */
public class EventParam extends BaseElement {

    private static final long serialVersionUID = 135622006753413020L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public EventParam clone() {
        EventParam clone = new EventParam();
        clone.setValues(this);
        clone.setValue(value);
        return clone;
    }
}
