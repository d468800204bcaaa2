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

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getType() {
        return type;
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

    public String getComparetype() {
        return comparetype;
    }

    public void setComparetype(String comparetype) {
        this.comparetype = comparetype;
    }

    public String getValuetype() {
        return valuetype;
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
