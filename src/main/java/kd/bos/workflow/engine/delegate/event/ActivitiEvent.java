/*
 * The common view of an engine event: its type and the execution, process instance and definition
 * it concerns.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * 引擎事件
 */
public interface ActivitiEvent {

	ActivitiEventType getType();

	Long getExecutionId();

	Long getProcessInstanceId();

	Long getProcessDefinitionId();
}
