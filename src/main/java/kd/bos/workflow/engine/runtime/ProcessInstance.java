/*
 * An execution that also exposes its process definition id and business key.
 */
package kd.bos.workflow.engine.runtime;

/**
 * 流程实例
 */
public interface ProcessInstance extends Execution {

	Long getProcessDefinitionId();

	String getBusinessKey();
}
