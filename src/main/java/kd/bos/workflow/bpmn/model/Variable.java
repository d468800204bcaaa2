package kd.bos.workflow.bpmn.model;

/**
 * A process variable: name, type and default value; the real value is the default value as text.
 */
public class Variable extends BaseElement {

    private static final long serialVersionUID = 545204134389419147L;

    private Object defaultValue;

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Variable clone() {
        Variable clone = new Variable();
        clone.setValues(this);
        clone.setDefaultValue(defaultValue);
        return clone;
    }

    public String getRealValue() {
        return defaultValue == null ? null : String.valueOf(defaultValue);
    }

}
