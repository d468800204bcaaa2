package kd.bos.workflow.validation;

/**
 * One fault found in a process model, as handed back to the designer: the element and object it
 * belongs to and its message. A fault of a business flow entity also names that entity.
 */
public class ValidationError extends ValidationInfo {

    private static final long serialVersionUID = -2571634958226380042L;
    private String entityNumber;
    private Boolean bizFlowEntityValidError = Boolean.FALSE;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Boolean getBizFlowEntityValidError() {
        return bizFlowEntityValidError;
    }

    public void setBizFlowEntityValidError(Boolean bizFlowEntityValidError) {
        this.bizFlowEntityValidError = bizFlowEntityValidError;
    }

}
