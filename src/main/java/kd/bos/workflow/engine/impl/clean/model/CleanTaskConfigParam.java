/*
 * Mutable holder for one cleaning configuration, read by the process cleaners and the
 * retention-time cleaner. Fields are plain get/set pairs with no checks. Only the params map
 * starts non-null, and the getter and setter hand over the map itself, so callers share it.
 */
package kd.bos.workflow.engine.impl.clean.model;

import java.util.HashMap;
import java.util.Map;
import kd.bos.orm.query.QFilter;

/**
 * 一项清理配置：清理的实体、清理时机（流程结束等）、是否日志表单、按保留时间清理用的时间字段、保留天数与步长、附加条件、自定义清理插件与运行参数
 */
public class CleanTaskConfigParam {

	/**
	 * Entity number passed to the delete call.
	 */
	private String mainEntityNumber;
	private String cleanMoment;
	private boolean logForm;
	/**
	 * Time field compared against the retention cutoff.
	 */
	private String seekFieldName;
	/**
	 * Retention in days; 0 makes the retention-time cleaner use 15.
	 */
	private int retentionTime;
	private int stepLength;
	/**
	 * Optional extra filter ANDed onto the generated filter; null means no extra condition.
	 */
	private QFilter conditionFilters;
	private String executePlugin;
	/**
	 * Field matched against process instance ids by the per-process cleaners.
	 */
	private String processField;
	/**
	 * Returned as-is by the retention-time cleaner.
	 */
	private Map<String, Object> params = new HashMap<>();

	public String getMainEntityNumber() {
		return mainEntityNumber;
	}

	public void setMainEntityNumber(String mainEntityNumber) {
		this.mainEntityNumber = mainEntityNumber;
	}

	public String getCleanMoment() {
		return cleanMoment;
	}

	public void setCleanMoment(String cleanMoment) {
		this.cleanMoment = cleanMoment;
	}

	public boolean isLogForm() {
		return logForm;
	}

	public void setLogForm(boolean logForm) {
		this.logForm = logForm;
	}

	public String getSeekFieldName() {
		return seekFieldName;
	}

	public void setSeekFieldName(String seekFieldName) {
		this.seekFieldName = seekFieldName;
	}

	public int getRetentionTime() {
		return retentionTime;
	}

	public void setRetentionTime(int retentionTime) {
		this.retentionTime = retentionTime;
	}

	public int getStepLength() {
		return stepLength;
	}

	public void setStepLength(int stepLength) {
		this.stepLength = stepLength;
	}

	public QFilter getConditionFilters() {
		return conditionFilters;
	}

	public void setConditionFilters(QFilter conditionFilters) {
		this.conditionFilters = conditionFilters;
	}

	public String getExecutePlugin() {
		return executePlugin;
	}

	public void setExecutePlugin(String executePlugin) {
		this.executePlugin = executePlugin;
	}

	public String getProcessField() {
		return processField;
	}

	public void setProcessField(String processField) {
		this.processField = processField;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

}
