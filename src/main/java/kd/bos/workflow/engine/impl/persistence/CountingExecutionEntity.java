package kd.bos.workflow.engine.impl.persistence;

/**
 * An execution that keeps counts of the records that hang on it.
 */
public interface CountingExecutionEntity {

    boolean isCountEnabled();

    void setCountEnabled(boolean isCountEnabled);

    int getTaskCount();

    void setTaskCount(int taskCount);

    int getJobCount();

    void setJobCount(int jobCount);

    int getDeadLetterJobCount();

    void setDeadLetterJobCount(int deadLetterJobCount);
}
