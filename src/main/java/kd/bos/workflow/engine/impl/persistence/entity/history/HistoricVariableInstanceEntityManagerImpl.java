/*
 * Implements the history variable lookups and deletes on the wf_hivarinst entity with the
 * inherited query, find and delete helpers. Process-instance lookups return ValueFields snapshots
 * built by each entity's toValueFields. Task lookups return the entities themselves, singly or in
 * a map keyed by name. The two deletes remove every row whose task or process instance matches,
 * whatever the variable name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricVariableInstanceEntity records.
 */
public class HistoricVariableInstanceEntityManagerImpl extends AbstractEntityManager<HistoricVariableInstanceEntity> implements HistoricVariableInstanceEntityManager {

    public HistoricVariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricVariableInstanceEntity> getManagedEntityClass() {
        return HistoricVariableInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hivarinst";
    }

    @Override
    public List<ValueFields> findHistoricVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names) {
        EntityQueryBuilder<HistoricVariableInstanceEntity> qb = createQueryBuilder()
            .addFilter("processInstanceId", processInstanceId);
        // A null or empty names array adds no name filter, so every variable of the process
        // instance is returned; getProcessVariables relies on this by passing null.
        if (names != null && names.length > 0) {
            qb.addFilter("name", "in", names);
        }
        List<ValueFields> result = new ArrayList<>();
        for (HistoricVariableInstanceEntity v : findByQueryBuilder(qb)) {
            // Each entity is turned into a ValueFields snapshot, so callers get values and names
            // rather than the entities.
            result.add(v.toValueFields());
        }
        return result;
    }

    @Override
    public HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String name) {
        // Filters on task id and name together and asks for one record with the manager's select
        // fields.
        return findOneByCondition(new QFilter[] {new QFilter("taskId", "=", taskId), new QFilter("name", "=", name)},
            getSelectFields(), null);
    }

    @Override
    public Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId,
        String[] names) {
        Map<String, HistoricVariableInstanceEntity> result = new HashMap<>();
        // Both filters apply together, so only the named variables of this task are read.
        for (HistoricVariableInstanceEntity v : findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId),
            new QFilter("name", "in", names)})) {
            // Keyed by name; if two rows share a name, the one read last replaces the other.
            result.put(v.getName(), v);
        }
        return result;
    }

    @Override
    public void deleteHistoricVariableInstancesByTaskId(Long taskId) {
        // Removes all variables of the task, whatever their names.
        deleteByFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }

    @Override
    public void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId) {
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }
}
