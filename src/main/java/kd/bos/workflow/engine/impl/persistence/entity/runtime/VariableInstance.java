package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * A named value held by an execution or a task.
 */
public interface VariableInstance {

    String getName();

    String getTypeName();

    Object getValue();

    void setValue(Object value);

    Long getExecutionId();

    Long getProcessInstanceId();

    Long getTaskId();
}
