/*
 * Two outcomes that DefaultFailedJobCommandFactory chooses between for a failed job.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * 作业失败的处理方式：还有重试次数时重试，否则转入死信
 */
public enum ErrorHandlerStrategy {
	RETRY, DEADLETTER
}
