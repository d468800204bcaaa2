/*
 * Holds two thresholds, a minimum data count and a minimum time span in milliseconds. The class
 * itself does not check them, and the no-argument constructor leaves both at zero.
 */
package kd.bos.workflow.engine.impl.concurrent;

/**
 * 并发数据的合并规则：最少条数与最短间隔（毫秒）
 */
public class RegulationConfig {

	private int minDataSize;
	private long minTimeSpan;

	public RegulationConfig() {
	}

	public RegulationConfig(int minDataSize, long minTimeSpan) {
		this.minDataSize = minDataSize;
		this.minTimeSpan = minTimeSpan;
	}

	public int getMinDataSize() {
		return minDataSize;
	}

	public void setMinDataSize(int minDataSize) {
		this.minDataSize = minDataSize;
	}

	public long getMinTimeSpan() {
		return minTimeSpan;
	}

	public void setMinTimeSpan(long minTimeSpan) {
		this.minTimeSpan = minTimeSpan;
	}

}
