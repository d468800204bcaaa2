/*
 * Base for scheduled cleanups that delete data in windows of whole days. execute reads the
 * earliest and latest data times through the subclass's SQL and resumes where the last run for
 * this account and key stopped. It hands each [start, end) window to executeBatchDelete, whose
 * returned date becomes the next start. Subclasses should call initValues before execute;
 * otherwise valueMap is empty, execute falls back to 3, 10 and 1, and key stays null.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 按时间分段清理数据的调度处理：从上一次停下处（首次为最早的数据时间）开始，每次处理 scope 天的时间窗，
 * 处理到保留期（retentionTime 天前）或最晚数据时间为止，一次最多处理 loopTimes 个时间窗。
 * 参数默认值由子类给出，可用系统属性 key（JSON，如 {"scope":3,"retentionTime":10,"loopTimes":1}）覆盖。
 */
public abstract class AbstractDeleteDatasByTimeHandler {

	private static final Log logger = LogFactory.getLog(AbstractDeleteDatasByTimeHandler.class);

	public static final String SCOPE = "scope";
	public static final String RETENTION_TIME = "retentionTime";
	public static final String LOOP_TIMES = "loopTimes";

	/** 调度任务的参数键 */
	protected String key;
	/**
	 * Per instance; it is passed whole to executeBatchDelete, so subclasses can read further
	 * settings from it.
	 */
	protected final Map<String, Object> valueMap = new HashMap<>();
	/** 各账套各调度 key 下一次执行的开始时间（毫秒），在多次执行之间保留 */
	private static final Map<String, Long> STARTING_TIMES = new ConcurrentHashMap<>();

	/**
	 * 参数初值，再以系统属性 key 中配置的值覆盖
	 */
	protected void initValues(String key, Map<String, Object> defaults) {
		this.key = key;
		// Cleared first, so values from an earlier initValues call do not linger.
		valueMap.clear();
		if (defaults != null) {
			valueMap.putAll(defaults);
		}
		String configured = System.getProperty(key);
		if (WfUtils.isNotEmpty(configured)) {
			try {
				JSONObject json = JSONObject.parseObject(configured);
				if (json != null) {
					// JSON keys replace defaults of the same name, and other defaults stay.
					valueMap.putAll(json);
				}
			} catch (RuntimeException e) {
				// Text that is not JSON is only logged, and the defaults stand.
				logger.warn(String.format("key[%s] parameter is not json: %s", key, configured));
			}
		}
	}

	/**
	 * 按时间窗依次清理
	 */
	public void execute(CommandContext commandContext) {
		String[] startSql = getStartTimeSql();
		// Without an earliest time (no rows, or no SQL) nothing runs and the stored progress is
		// left as it was.
		Date start = queryTime(startSql);
		if (start == null) {
			logger.info(String.format("key[%s]: no data to delete.", key));
			return;
		}
		// 从上一次执行停下处继续
		String startingKey = RequestContext.get().getAccountId() + "_" + key;
		Long startingTime = STARTING_TIMES.get(startingKey);
		// Stored progress is used only when it is later than the earliest data; otherwise, or when
		// this process's static map has no entry, the earliest time is used.
		if (startingTime != null && startingTime > start.getTime()) {
			start = new Date(startingTime);
		}
		// With the default of 10, a run now gives a deadline ten days back, and nothing at or
		// after it is passed to executeBatchDelete.
		Date deadline = addDays(WfUtils.now(), -intValue(RETENTION_TIME, 10));
		Date max = queryTime(getMaxDeleteSql());
		if (max != null) {
			// 最晚数据也要落在时间窗内（窗口右端不含）
			Date afterMax = new Date(max.getTime() + 1);
			// E.g. latest row at day 5, 09:00:00.000 and a retention deadline of day 20 give a
			// deadline of day 5, 09:00:00.001.
			if (afterMax.before(deadline)) {
				deadline = afterMax;
			}
		}
		// Values below 1 are raised to 1, so each window spans at least a day and each run handles
		// at least one window while start is before the deadline.
		int scope = Math.max(1, intValue(SCOPE, 3));
		int loopTimes = Math.max(1, intValue(LOOP_TIMES, 1));
		// E.g. start day 1, deadline day 8, scope 3, loopTimes 5: windows [1,4), [4,7) and [7,8)
		// run, then the deadline stops the loop.
		for (int i = 0; i < loopTimes && start.before(deadline); i++) {
			Date end = addDays(start, scope);
			if (end.after(deadline)) {
				end = deadline;
			}
			logger.info(String.format("key[%s]: delete window [%s, %s)", key, start, end));
			Date next = executeBatchDelete(commandContext, start, end, valueMap);
			// A null date, or one not after start, moves on to the window end, so each pass moves
			// start forward; a later date, even past end, is taken as it is.
			start = next == null || !next.after(start) ? end : next;
		}
		// Saved even when no window ran, keyed by account and key, and kept between runs in this
		// JVM.
		STARTING_TIMES.put(startingKey, start.getTime());
	}

	/**
	 * 清理一个时间窗 [startTimeDate, endTimeDate) 的数据，返回下一个时间窗的开始
	 */
	protected abstract Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate,
			Map<String, Object> valueMap);

	/**
	 * 最早数据时间的查询：{sql, 结果列}
	 */
	protected abstract String[] getStartTimeSql();

	/**
	 * 最晚数据时间的查询：{sql, 结果列}
	 */
	protected abstract String[] getMaxDeleteSql();

	protected Date queryTime(String[] sqlAndColumn) {
		// Both the SQL and the column name are needed; otherwise there is no time.
		if (sqlAndColumn == null || sqlAndColumn.length < 2) {
			return null;
		}
		// Only the first row's column is read, on the WfUtils.WFS route; the DataSet is closed by
		// try-with-resources.
		try (DataSet ds = DB.queryDataSet(getClass().getName() + ".queryTime", WfUtils.WFS, sqlAndColumn[0])) {
			if (ds.hasNext()) {
				Row row = ds.next();
				return row.getDate(sqlAndColumn[1]);
			}
		}
		return null;
	}

	protected int intValue(String name, int defaultValue) {
		Object value = valueMap.get(name);
		// Numbers are cut to int (e.g. 2.9 gives 2); other values are parsed as trimmed text, and
		// anything unparsable is logged and gives the default.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				logger.warn(String.format("key[%s] parameter %s is not a number: %s", key, name, value));
			}
		}
		return defaultValue;
	}

	protected static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The Calendar rolls over month and year ends (e.g. Jan 30 plus 3 days is Feb 2) and works
		// in the default time zone.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
