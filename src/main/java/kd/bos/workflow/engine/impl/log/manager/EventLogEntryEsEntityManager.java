/*
 * Declares the operations on engine event log entries held in the log store: reading all entries,
 * a page or those of one process instance, and deleting by log number, business key or timer job.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.List;

import kd.bos.workflow.engine.event.EventLogEntry;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * 引擎事件日志（日志库）管理
 */
public interface EventLogEntryEsEntityManager extends EntityManager<EventLogEntryEntity> {

	List<EventLogEntry> findAllEventLogEntries();

	/**
	 * Paging is by log number: the start is a log number, not a row offset.
	 */
	List<EventLogEntry> findEventLogEntries(long startLogNr, long pageSize);

	List<EventLogEntry> findEventLogEntriesByProcessInstanceId(Long processInstanceId);

	void deleteEventLogEntry(long logNr);

	void deleteLogsByBusinessKey(String busKey);

	void deleteLogsByJob(JobEntity timerEntity);
}
