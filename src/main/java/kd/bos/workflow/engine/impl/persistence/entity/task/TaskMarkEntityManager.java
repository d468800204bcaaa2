package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Finds TaskMarkEntity records.
 */
public interface TaskMarkEntityManager extends EntityManager<TaskMarkEntity> {

    /**
     * The mark with the given number, or null when there is none.
     */
    TaskMarkEntity getTaskMarkEntityByNumber(String number);
}
