/*
 * Lists whether a task is missing, not yet handled or already handled.
 */
package kd.bos.workflow.engine.impl.util;

/**
 * 任务的处理状态
 */
public enum TaskHandleState {
	NOTEXIST, UNHANDLED, HANDLED
}
