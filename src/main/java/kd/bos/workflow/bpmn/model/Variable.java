package kd.bos.workflow.bpmn.model;

/**
 * A process variable: name, type and default value; the real value is the default value as text.
 */
public class Variable extends BaseElement {

    private static final long serialVersionUID = 545204134389419147L;

    /** named as the designer writes it (variableGroup.variables[].defaultvalue) */
    private Object defaultvalue;

    public Object getDefaultValue() {
        return defaultvalue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultvalue = defaultValue;
    }

    @Override
    public Variable clone() {
        Variable clone = new Variable();
        clone.setValues(this);
        clone.setDefaultValue(defaultvalue);
        return clone;
    }

    public String getRealValue() {
        return defaultvalue == null ? null : String.valueOf(defaultvalue);
    }

}
