package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

/**
 * An extra parameter handed to a collaboration participant model: its number, type and the
 * expression that gives its value.
 */
public class CollaborationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String paramType;

    private String entityObjectType;

    private String valueExpression;

    /** "1" when the expression is literal text rather than an expression to evaluate. */
    private String valueFormat;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getEntityObjectType() {
        return entityObjectType;
    }

    public void setEntityObjectType(String entityObjectType) {
        this.entityObjectType = entityObjectType;
    }

    public String getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }

    public String getValueFormat() {
        return valueFormat;
    }

    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
    }
}
