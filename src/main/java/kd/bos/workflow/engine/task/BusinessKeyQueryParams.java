/*
 * Mutable query input: an entity number, user ids, a task type and extra ORM filters.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * 按单据与处理人查单据主键的参数
 */
public class BusinessKeyQueryParams {

	private String entityNumber;
	/**
	 * Both list fields start empty, so callers can add to them directly. The setters replace the
	 * lists and may set them to null.
	 */
	private List<Long> userIds = new ArrayList<>();
	private String taskType;
	private List<QFilter> qFilters = new ArrayList<>();

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

}
