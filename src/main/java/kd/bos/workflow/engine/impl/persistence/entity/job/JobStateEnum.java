package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * The states of an asynchronous job, stored by their number in fstate.
 */
public enum JobStateEnum {
    CREATED("created"), PREEXECUTING("preexecuting"), EXECUTING("executing"), COMPLETED("completed"),
    ERRORED("errored");

    private final String number;

    JobStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
