/*
 * States of a piece of concurrent data, each with the lower-case string code that getState
 * returns.
 */
package kd.bos.workflow.engine.impl.concurrent;

/**
 * 并发数据的状态
 */
public enum ConcurrentDataState {
	CREATE("create"), DEALDONE("dealdone");

	private final String state;

	ConcurrentDataState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
