/*
 * Gathers equality and membership filters through chained calls, keeping their order, and hands
 * them out as an array.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 查询条件的链式构造，最后取 QFilter 数组。
 */
public class QueryWrapper {

	private final List<QFilter> filters = new ArrayList<>();

	public QueryWrapper eq(String property, Object value) {
		filters.add(new QFilter(property, "=", value));
		return this;
	}

	public QueryWrapper in(String property, Collection<?> values) {
		filters.add(new QFilter(property, "in", values));
		return this;
	}

	public QFilter[] getQFilters() {
		// Gives a new array on each call, empty if nothing was added.
		return filters.toArray(new QFilter[0]);
	}
}
