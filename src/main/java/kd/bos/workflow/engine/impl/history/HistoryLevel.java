/*
 * Ranks history detail from NONE (0) to FULL (3), and isAtLeast compares those ranks, so
 * FULL.isAtLeast(AUDIT) is true.
 */
package kd.bos.workflow.engine.impl.history;

/**
 * 历史记录的详细程度
 */
public enum HistoryLevel {
	NONE(0), ACTIVITY(1), AUDIT(2), FULL(3);

	private final int level;

	HistoryLevel(int level) {
		this.level = level;
	}

	public boolean isAtLeast(HistoryLevel other) {
		return level >= other.level;
	}
}
