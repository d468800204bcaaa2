/*
 * A single boolean check consulted before a pending job is dispatched.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * 作业发送前的回调：命令关闭时作业仍然有效才发送，否则删除
 */
public interface IJobScheduleCallback {

	boolean isValidate();
}
