/*
 * Mutable query input for the message center, built up by the caller through the setters. It holds
 * the querying user, the fields to show, sort fields, a filter scheme name, ORM filters and
 * free-form parameters.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

/**
 * 消息中心（流程数据）查询参数：显示字段、排序、过滤方案、过滤条件与查询人
 */
public class MessageCenterParams {

	private Long userId;
	/**
	 * The list and map fields start as empty collections, so callers can fill them in place
	 * without null checks.
	 */
	private List<String> listFields = new ArrayList<>();
	/**
	 * This is a HashMap, which keeps no insertion order. The default instance therefore fixes no
	 * priority among several sort fields.
	 */
	private Map<String, String> orderByFields = new HashMap<>();
	private String scheme;
	private List<QFilter> qFilters = new ArrayList<>();
	/**
	 * Extra named values with no structure imposed here.
	 */
	private Map<String, Object> params = new HashMap<>();

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public List<String> getListFields() {
		return listFields;
	}

	public void setListFields(List<String> listFields) {
		this.listFields = listFields;
	}

	public Map<String, String> getOrderByFields() {
		return orderByFields;
	}

	public void setOrderByFields(Map<String, String> orderByFields) {
		this.orderByFields = orderByFields;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public List<QFilter> getqFilters() {
		return qFilters;
	}

	public void setqFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

}
