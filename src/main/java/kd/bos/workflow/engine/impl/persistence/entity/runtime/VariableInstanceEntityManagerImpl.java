/*
 * Stores and looks up wf_variableinstance records through the filter helpers of
 * AbstractEntityManager, and mirrors each insert and update into the history manager of the
 * current command context. Lookups select variables by task, by execution with no task, or by
 * process instance ids and names; findVariableInstancesByProcessInstanceId also turns each found
 * record into plain value fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.Collection;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds VariableInstanceEntity records.
 */
public class VariableInstanceEntityManagerImpl extends AbstractEntityManager<VariableInstanceEntity> implements VariableInstanceEntityManager {

    public VariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends VariableInstanceEntity> getManagedEntityClass() {
        return VariableInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_variableinstance";
    }

    /** A new variable is kept in the history too. */
    @Override
    public void insert(VariableInstanceEntity entity, boolean fireCreateEvent) {
        // The history entry is written after the store call, so a store that throws leaves no
        // history entry; the history call goes through the current command context.
        super.insert(entity, fireCreateEvent);
        Context.getCommandContext().getHistoryManager().recordVariableUpdate(entity);
    }

    /** A changed variable is changed in the history too. */
    @Override
    public VariableInstanceEntity update(VariableInstanceEntity entity, boolean fireUpdateEvent) {
        // As with insert, the history is changed only after the store call returns.
        super.update(entity, fireUpdateEvent);
        Context.getCommandContext().getHistoryManager().recordVariableUpdate(entity);
        return entity;
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId) {
        // Variables bound to a task are left out by requiring taskId 0, which is how a variable
        // bound to no task is matched here.
        return findByQueryFilters(new QFilter[] {new QFilter("executionId", "=", executionId),
            new QFilter("taskId", "=", 0L)});
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByProcessInstanceIdsAndnames(
        Collection<Long> processInstanceIds, Collection<String> names) {
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "in", processInstanceIds),
            new QFilter("name", "in", names)});
    }

    @Override
    public void deleteVariableInstanceByTask(TaskEntity task) {
        // Deletes every variable whose taskId equals the task's id.
        deleteByFilters(new QFilter[] {new QFilter("taskId", "=", task.getId())});
    }

    @Override
    public List<ValueFields> findVariableInstancesByProcessInstanceId(Long processInstanceId, String[] names) {
        List<ValueFields> result = new ArrayList<>();
        for (VariableInstanceEntity v : findByQueryFilters(new QFilter[] {
            new QFilter("processInstanceId", "=", processInstanceId), new QFilter("name", "in", names)})) {
            // Decodes each record through toValueFields; the list follows the query order and
            // holds only names that exist for the instance.
            result.add(v.toValueFields());
        }
        return result;
    }
}
