package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * A stored variable (wf_variableinstance): its value is kept by type in the text, long or double
 * column.
 */
public interface VariableInstanceEntity extends VariableInstance, Entity {

    String getName_2();

    void setName(String name);

    void setTypeName(String typeName);

    String getTextValue();

    void setTextValue(String textValue);

    void setExecutionId(Long executionId);

    void setProcessInstanceId(Long processInstanceId);

    void setTaskId(Long taskId);

    /** The variable as plain value fields. */
    ValueFields toValueFields();
}
