/*
 * Holds one parameter, as a number and value pair of strings, for the page that opens a bill.
 * clone copies the base values and both strings into a new instance.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A parameter passed to the page that opens a bill.
 */
public class PageParameter extends BaseElement {

    private static final long serialVersionUID = 18401702246811237L;

    private String parameterNumber;
    private String parameterValue;

    public String getParameterNumber() {
        return parameterNumber;
    }

    public void setParameterNumber(String parameterNumber) {
        this.parameterNumber = parameterNumber;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    @Override
    public PageParameter clone() {
        PageParameter clone = new PageParameter();
        // The base values are copied first; the two strings are then set on the clone.
        clone.setValues(this);
        clone.setParameterNumber(parameterNumber);
        clone.setParameterValue(parameterValue);
        return clone;
    }
}
