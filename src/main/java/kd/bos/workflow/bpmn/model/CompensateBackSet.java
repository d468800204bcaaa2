/*
 * Maps one error code to a back node as two plain strings, and clone copies both into a new
 * instance.
 */
package kd.bos.workflow.bpmn.model;

/**
 * One compensation rule: the error code and the node to go back to.
 */
public class CompensateBackSet extends BaseElement {

    private static final long serialVersionUID = -2133296806390217431L;

    private String errorCode;
    private String backNode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getBackNode() {
        return backNode;
    }

    public void setBackNode(String backNode) {
        this.backNode = backNode;
    }

    /**
     * Both fields are strings, so the clone can share them with the source without either seeing
     * the other's later changes.
     */
    @Override
    public CompensateBackSet clone() {
        CompensateBackSet clone = new CompensateBackSet();
        clone.setErrorCode(errorCode);
        clone.setBackNode(backNode);
        return clone;
    }
}
