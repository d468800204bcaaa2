/*
 * Plain mutable holder of compaction settings: a list of entity numbers that starts empty, a
 * retention day count and a delete-source flag, with no validation.
 */
package kd.bos.workflow.engine.impl.clean.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程数据压缩的参数：要压缩的实体与保留天数
 */
public class EntityCompactConfigParam {

	/**
	 * The getter hands out this list itself, so callers adding to it change the settings.
	 */
	private List<String> entityNumbers = new ArrayList<>();
	private int retentionDays;
	private boolean deleteSource;

	public List<String> getEntityNumbers() {
		return entityNumbers;
	}

	public void setEntityNumbers(List<String> entityNumbers) {
		this.entityNumbers = entityNumbers;
	}

	public int getRetentionDays() {
		return retentionDays;
	}

	public void setRetentionDays(int retentionDays) {
		this.retentionDays = retentionDays;
	}

	public boolean isDeleteSource() {
		return deleteSource;
	}

	public void setDeleteSource(boolean deleteSource) {
		this.deleteSource = deleteSource;
	}

}
