/*
 * Holds one parameter handed to an RPA process as four text values (number, name, type, value)
 * with plain getters and setters, and can copy itself. No setter checks its input, so any field
 * may be null or empty.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A parameter passed to an RPA process.
 */
public class RPAProcParam extends BaseElement {

    private static final long serialVersionUID = 951128113568012576L;

    private String paramNumber;
    private String paramName;
    private String paramType;
    private String paramValue;

    public String getParamNumber() {
        return paramNumber;
    }

    public void setParamNumber(String paramNumber) {
        this.paramNumber = paramNumber;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    @Override
    public RPAProcParam clone() {
        // Built with the no-arg constructor and filled by setValues(this) first; the four strings
        // are then copied by reference, which shares nothing mutable because strings are
        // immutable.
        RPAProcParam clone = new RPAProcParam();
        clone.setValues(this);
        clone.setParamNumber(paramNumber);
        clone.setParamName(paramName);
        clone.setParamType(paramType);
        clone.setParamValue(paramValue);
        return clone;
    }
}
