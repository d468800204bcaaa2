package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.Collection;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds VariableInstanceEntity records.
 */
public interface VariableInstanceEntityManager extends EntityManager<VariableInstanceEntity> {

    List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId);

    /** The variables of the execution itself, not those of its tasks. */
    List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId);

    List<VariableInstanceEntity> findVariableInstancesByProcessInstanceIdsAndnames(Collection<Long> processInstanceIds,
        Collection<String> names);

    void deleteVariableInstanceByTask(TaskEntity task);

    /** The variables of the process instance with the given names, as plain value fields. */
    List<ValueFields> findVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names);
}
