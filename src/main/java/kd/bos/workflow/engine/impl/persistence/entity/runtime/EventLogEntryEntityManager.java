/*
 * Declares removal of event-log records by business key on top of the generic entity manager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and removes EventLogEntryEntity records.
 */
public interface EventLogEntryEntityManager extends EntityManager<EventLogEntryEntity> {

    void deleteLogsByBusinessKey(String businessKey);
}
