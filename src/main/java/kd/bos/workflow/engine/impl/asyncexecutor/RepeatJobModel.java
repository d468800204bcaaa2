/*
 * Holds the lock key and the lock-busy strategy for a repeatable job, settable through either
 * constructor or the setters.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

/**
 * 可重复作业的锁模型：同一锁键的作业同时只执行一个，另一个按策略串行等待或丢弃
 */
public class RepeatJobModel {

	/**
	 * 锁被占用时的处理：串行等待或丢弃
	 */
	public enum JobLockedStrategy {
		SERIAL, DISCARD
	}

	private String lockKey;
	/**
	 * Defaults to SERIAL, so a model made with the no-argument constructor waits rather than
	 * discards; the two-argument constructor replaces this default with whatever it is passed.
	 */
	private JobLockedStrategy repeatJobStrategy = JobLockedStrategy.SERIAL;

	public RepeatJobModel() {
	}

	public RepeatJobModel(String lockKey, JobLockedStrategy repeatJobStrategy) {
		this.lockKey = lockKey;
		this.repeatJobStrategy = repeatJobStrategy;
	}

	public String getLockKey() {
		return lockKey;
	}

	public void setLockKey(String lockKey) {
		this.lockKey = lockKey;
	}

	public JobLockedStrategy getRepeatJobStrategy() {
		return repeatJobStrategy;
	}

	public void setRepeatJobStrategy(JobLockedStrategy repeatJobStrategy) {
		this.repeatJobStrategy = repeatJobStrategy;
	}
}
