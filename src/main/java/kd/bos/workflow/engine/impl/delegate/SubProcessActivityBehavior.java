/*
 * Node behavior that adds callbacks around the end of a called sub-process: completing gets both
 * executions, completed gets only the calling one.
 */
package kd.bos.workflow.engine.impl.delegate;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * 调用子流程的节点行为：子流程结束前后回调
 */
public interface SubProcessActivityBehavior extends ActivityBehavior {

	void completing(DelegateExecution execution, DelegateExecution subProcessInstance);

	void completed(DelegateExecution execution);
}
