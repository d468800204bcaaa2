/*
 * Holds the operation number, the operation name and a config string for an expiry; clone copies
 * the base values and these three strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * What happens when a time control expires: the operation number and its JSON config.
 */
public class ExpireOperation extends BaseElement {

    private static final long serialVersionUID = 76734314728709974L;

    private String operationNumber;
    private String operationName;
    /**
     * Held as raw text; nothing here parses or checks it.
     */
    private String config;

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public ExpireOperation clone() {
        ExpireOperation clone = new ExpireOperation();
        clone.setValues(this);
        clone.setOperationNumber(operationNumber);
        clone.setOperationName(operationName);
        clone.setConfig(config);
        return clone;
    }
}
