/*
 * Read-only view of an execution: its id and its process instance's id.
 */
package kd.bos.workflow.engine.runtime;

/**
 * 执行实例
 */
public interface Execution {

	Long getId();

	Long getProcessInstanceId();

}
