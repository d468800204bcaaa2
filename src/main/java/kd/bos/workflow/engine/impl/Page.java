/*
 * Immutable paging window holding a first row offset and a row count; both are set once in the
 * constructor and never range-checked.
 */
package kd.bos.workflow.engine.impl;

/**
 * 分页：起始行与行数
 */
public class Page {

	protected final int firstResult;
	protected final int maxResults;

	public Page(int firstResult, int maxResults) {
		this.firstResult = firstResult;
		this.maxResults = maxResults;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public int getMaxResults() {
		return maxResults;
	}
}
