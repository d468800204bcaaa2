/*
 * Read-only view of a job: its id, business key and handler configuration text.
 */
package kd.bos.workflow.engine.runtime;

/**
 * 作业
 */
public interface Job {

	Long getId();

	String getBusinessKey();

	String getJobHandlerConfiguration();
}
