package kd.bos.workflow.engine.rule.expression.property;

/**
 * What an expression of a condition refers to: a bill field, a base data field (control type
 * "F7", with the number of the referenced entity), a macro or a built-in variable.
 */
public class ExpressionProperty {

    private String number;
    private String expression;
    private String name;
    private String fullName;
    private String type;
    private String controlType;
    private String comparetype;
    private String valuetype;
    private String entityNumber;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public void setComparetype(String comparetype) {
        this.comparetype = comparetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
