/*
 * Declares how history variables are found and removed: by process instance with an optional name
 * filter, by task with one or several names, and bulk deletion by task or process instance. The
 * task history record builds its local and process variable maps from these lookups.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricVariableInstanceEntity records.
 */
public interface HistoricVariableInstanceEntityManager extends EntityManager<HistoricVariableInstanceEntity> {

    /** The variables of the process instance, those named when names are given. */
    List<ValueFields> findHistoricVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names);

    HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String name);

    /**
     * Result is keyed by variable name.
     */
    Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId,
        String[] names);

    void deleteHistoricVariableInstancesByTaskId(Long taskId);

    void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId);
}
