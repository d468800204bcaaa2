/*
 * Plug-ins implement this callback, which receives an AgentExecution view of the process
 * execution.
 */
package kd.bos.workflow.api;

/**
 * 流程执行监听
 */
public interface ExecutionListener {

    void notify(AgentExecution execution);
}
