/*
 * Read-only view of a past process instance: its id, business key and definition id.
 */
package kd.bos.workflow.engine.history;

/**
 * 历史流程实例
 */
public interface HistoricProcessInstance {

	Long getId();

	String getBusinessKey();

	Long getProcessDefinitionId();
}
