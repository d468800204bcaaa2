package kd.bos.workflow.engine.task;

/**
 * 任务的委派状态：PENDING 为已委派、等待被委派人处理；RESOLVED 为被委派人已处理、交回任务所有人。
 */
public enum DelegationState {
	PENDING, RESOLVED
}
