/*
 * The outcome a concurrent data handler returns: the ids of the data it processed and a clear
 * flag. Both handlers shown report every input id with clear set to true, even when a payload
 * produced nothing to write.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * 并发数据的处理结果：处理过的数据与是否清除
 */
public class ConcurrentDataDealResult {

	/**
	 * With the no-argument constructor the list starts empty and clear stays false.
	 */
	private List<Long> concurrentDataIds = new ArrayList<>();
	private boolean clear;

	public ConcurrentDataDealResult() {
	}

	public ConcurrentDataDealResult(List<Long> concurrentDataIds, boolean clear) {
		this.concurrentDataIds = concurrentDataIds;
		this.clear = clear;
	}

	public List<Long> getConcurrentDataIds() {
		return concurrentDataIds;
	}

	public void setConcurrentDataIds(List<Long> concurrentDataIds) {
		this.concurrentDataIds = concurrentDataIds;
	}

	public boolean isClear() {
		return clear;
	}

	public void setClear(boolean clear) {
		this.clear = clear;
	}

}
