/*
 * Lists whether a process instance is missing, still running or finished.
 */
package kd.bos.workflow.engine.impl.util;

/**
 * 流程实例的处理状态
 */
public enum ProcessInstanceHandleState {
	NOTEXIST, ISRUNNING, ISFINISHED
}
