/*
 * Deletes entity rows whose time field is older than a retention cutoff counted back from now, all
 * in one delete. It also offers day shifting and log-database deletion helpers for subclasses.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

/**
 * 按保留时间清理：删除时间字段早于保留期限的数据（子类决定分段方式）
 */
public class DefaultRegularTimeCleaner {

	/**
	 * 一次删除保留期限之前的全部数据，返回运行参数
	 */
	public Map<String, Object> execute(CleanTaskConfigParam configParam) {
		// A retention of 0 means unset and falls back to 15 days; negative values are used as
		// given, which moves the cutoff into the future.
		int retentionDays = configParam.getRetentionTime() == 0 ? 15 : configParam.getRetentionTime();
		// Example: run on the 20th with 15 days gives a cutoff on the 5th at the same time of day;
		// rows whose seek field is strictly before it match.
		QFilter filter = new QFilter(configParam.getSeekFieldName(), "<", getTargetTime(new Date(), -retentionDays));
		if (configParam.getConditionFilters() != null) {
			filter.and(configParam.getConditionFilters());
		}
		DeleteServiceHelper.delete(configParam.getMainEntityNumber(), new QFilter[] { filter });
		// Returns the configuration's own params map unchanged.
		return configParam.getParams();
	}

	/**
	 * 给定时间前后若干天
	 */
	protected Date getTargetTime(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding to DAY_OF_MONTH rolls across month and year boundaries, so -15 from the 10th
		// lands in the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	protected void deleteLogData(String entityNumber, List<QFilter> filters) {
		// Deletes through the log ORM rather than the business delete helper, passing the list as
		// an array of filters.
		kd.bos.logorm.LogORM.create().delete(entityNumber, filters.toArray(new QFilter[0]));
	}
}
