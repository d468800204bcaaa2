/*
 * Queries and deletes handling log records of type wf_taskhandlelog through the inherited
 * AbstractEntityManager helpers. Each query is built from QFilter equality conditions on taskId,
 * type and ownerId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds TaskHandleLogEntity records.
 */
public class TaskHandleLogEntityManagerImpl extends AbstractEntityManager<TaskHandleLogEntity> implements TaskHandleLogEntityManager {

    public TaskHandleLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskHandleLogEntity> getManagedEntityClass() {
        return TaskHandleLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_taskhandlelog";
    }

    @Override
    public List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type) {
        // Both conditions are equality tests; rows are sorted on createDate with no direction
        // given, and the field list comes from the inherited getSelectFields.
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId), new QFilter("type", "=", type)},
            getSelectFields(), "createDate");
    }

    @Override
    public TaskHandleLogEntity getTaskLatestTransferLog(Long taskId, Long userId) {
        // Fixes the type to the literal transfer and sorts on createDate desc, so the one record
        // findOneByCondition returns is the first in newest-first order.
        return findOneByCondition(new QFilter[] {new QFilter("taskId", "=", taskId),
            new QFilter("type", "=", "transfer"), new QFilter("ownerId", "=", userId)}, getSelectFields(),
            "createDate desc");
    }

    @Override
    public void deleteTaskHandleLogByTaskId(Long taskId) {
        // Only taskId is filtered, so the task's logs of every type are removed.
        deleteByFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }
}
