package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TaskHandleLogEntity records.
 */
public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

    List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type);

    /** The newest transfer of the task away from the user. */
    TaskHandleLogEntity getTaskLatestTransferLog(Long taskId, Long userId);

    void deleteTaskHandleLogByTaskId(Long taskId);
}
