package kd.bos.workflow.engine.impl.cmd.task;

/**
 * How a dimension (organisation, role dimension) of a participant rule is given: a constant id,
 * a field of the business object, or an expression.
 */
public enum CRRDimenTypeConstant {
    CONSTANT("constant"), BUSINESSFIELD("businessfield"), EXPRESSION("expression");

    private final String value;

    CRRDimenTypeConstant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
