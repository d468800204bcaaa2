/*
 * Carries one parameter for a called process: where the value comes from (a variable or an
 * expression), its target, its parameter number and an optional fixed value. clone copies the base
 * values and then these five fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A parameter passed into or out of a called process: from a source variable or expression to a
 * parameter number, or a fixed value.
 */
public class IOParameter extends BaseElement {

    private static final long serialVersionUID = 759569553290990476L;

    private String source;
    private String sourceExpression;
    private String target;
    private String paramNumber;
    private Object paramValue;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceExpression() {
        return sourceExpression;
    }

    public void setSourceExpression(String sourceExpression) {
        this.sourceExpression = sourceExpression;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getParamNumber() {
        return paramNumber;
    }

    public void setParamNumber(String paramNumber) {
        this.paramNumber = paramNumber;
    }

    public Object getParamValue() {
        return paramValue;
    }

    public void setParamValue(Object paramValue) {
        this.paramValue = paramValue;
    }

    @Override
    public IOParameter clone() {
        IOParameter clone = new IOParameter();
        // The base values are copied first through BaseElement.setValues, and then the fields of
        // this class.
        clone.setValues(this);
        clone.setSource(source);
        clone.setSourceExpression(sourceExpression);
        clone.setTarget(target);
        clone.setParamNumber(paramNumber);
        // paramValue is an Object and is passed as the same reference, so a mutable value is
        // shared between the original and the clone.
        clone.setParamValue(paramValue);
        return clone;
    }
}
