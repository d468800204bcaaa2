package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 查询条件的链式构造：eq、ne、in、like、比较等，最后取 QFilter 数组。
 */
public class QueryWrapper {

	private final List<QFilter> filters = new ArrayList<>();

	public QueryWrapper eq(String property, Object value) {
		return add(property, "=", value);
	}

	public QueryWrapper ne(String property, Object value) {
		return add(property, "!=", value);
	}

	public QueryWrapper in(String property, Collection<?> values) {
		return add(property, "in", values);
	}

	public QueryWrapper in(String property, Object[] values) {
		return add(property, "in", values);
	}

	public QueryWrapper notIn(String property, Collection<?> values) {
		return add(property, "not in", values);
	}

	public QueryWrapper like(String property, String value) {
		return add(property, "like", "%" + value + "%");
	}

	public QueryWrapper gt(String property, Object value) {
		return add(property, ">", value);
	}

	public QueryWrapper ge(String property, Object value) {
		return add(property, ">=", value);
	}

	public QueryWrapper lt(String property, Object value) {
		return add(property, "<", value);
	}

	public QueryWrapper le(String property, Object value) {
		return add(property, "<=", value);
	}

	public QueryWrapper isNull(String property) {
		return add(property, "is null", null);
	}

	public QueryWrapper isNotNull(String property) {
		return add(property, "is not null", null);
	}

	/**
	 * 任意条件（为 null 时忽略）
	 */
	public QueryWrapper and(QFilter filter) {
		if (filter != null) {
			filters.add(filter);
		}
		return this;
	}

	private QueryWrapper add(String property, String cp, Object value) {
		filters.add(new QFilter(property, cp, value));
		return this;
	}

	public QFilter[] getQFilters() {
		return filters.toArray(new QFilter[0]);
	}

	public List<QFilter> getFilters() {
		return filters;
	}
}
