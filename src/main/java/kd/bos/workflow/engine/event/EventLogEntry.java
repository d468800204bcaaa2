/*
 * Read-only view of one engine event log record: its id, its type, the ids of the process,
 * execution and task it belongs to, and when it happened.
 */
package kd.bos.workflow.engine.event;

import java.util.Date;

/**
 * 引擎事件日志的一条记录
 */
public interface EventLogEntry {

	Long getId();

	String getType();

	Long getProcessDefinitionId();

	Long getProcessInstanceId();

	Long getExecutionId();

	Long getTaskId();

	Date getTimeStamp();
}
