/*
 * Holds the two Long codes for task levels: 1 for urgent and 2 for important.
 */
package kd.bos.workflow.engine.task.center.operation;

/**
 * 设置任务等级：紧急与重要两种标记
 */
public final class SetTaskLevelOperation {

	/** 紧急 */
	public static final Long URGENCY = 1L;
	/** 重要 */
	public static final Long IMPORTANT = 2L;

	private SetTaskLevelOperation() {
	}
}
