package kd.bos.bec.model;

import java.util.List;

/**
 * An event raised by an operation on bills of one entity; the source holds the configured fields
 * of those bills.
 */
public class EntityEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private List<String> businesskeys;
    private String operation;

    public EntityEvent(String source) {
        super(source);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
