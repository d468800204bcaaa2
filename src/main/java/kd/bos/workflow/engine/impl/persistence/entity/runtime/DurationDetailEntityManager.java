package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DurationDetailEntity records.
 */
public interface DurationDetailEntityManager extends EntityManager<DurationDetailEntity> {

    /** The time the instance spent suspended in suspensions not yet lifted (undo unset). */
    Long getSuspendDurationForUndoSuspendedByProcInstId(Long processInstanceId);

    /** How many times the task was suspended by hand. */
    Long getManualSuspendDurationsCountByTaskId(Long taskId);
}
