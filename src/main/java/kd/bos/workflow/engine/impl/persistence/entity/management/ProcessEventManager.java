package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessEventEntity records.
 */
public interface ProcessEventManager extends EntityManager<ProcessEventEntity> {

}
