package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * Suspension states of process instances, executions and tasks, stored by their code.
 */
public enum ManagementConstants {
    ACTIVE("1"), SUSPENDED("2");

    private final String stateCode;

    ManagementConstants(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateCode() {
        return stateCode;
    }
}
