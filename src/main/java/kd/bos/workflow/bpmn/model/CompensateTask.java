/*
 * Holds a compensate node's entity id, number and name, exposed through IEntitySupport, and its
 * operation; clone copies the base values and then these four strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A business-flow node that compensates a failed step of its entity; it is reached from a
 * compensate boundary event.
 */
public class CompensateTask extends Task implements IEntitySupport {

    private static final long serialVersionUID = -1195476402716350963L;

    private String entityId;
    private String entityNumber;
    private String entityName;
    /**
     * Not part of IEntitySupport, unlike the three entity fields, so its accessors carry no
     * override.
     */
    private String operation;

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public CompensateTask clone() {
        CompensateTask clone = new CompensateTask();
        // The four fields declared here are private to this class, so they must be set on the
        // clone after setValues.
        clone.setValues(this);
        clone.setEntityId(entityId);
        clone.setEntityNumber(entityNumber);
        clone.setEntityName(entityName);
        clone.setOperation(operation);
        return clone;
    }
}
