package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * How a task was suspended, stored by its code in the suspension state.
 */
public enum SuspendType {
    /** Suspended together with its process. */
    PROCESSSUSPEND("2"),
    /** Suspended by hand by a user. */
    MANUALSUSPEND("3");

    private final String code;

    SuspendType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
