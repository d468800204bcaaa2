/*
 * Deletes rows of one log entity whose seek field lies between a resume point and a cutoff set by
 * the retention time. It walks forward in windows of stepLength and calls the inherited
 * deleteLogData once per window. The params map inside the config carries the resume point between
 * runs: it is read as startingTime at the start, written back at the end, and returned.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;

/**
 * 按保留时间清理——日志单据清理器
 */
public class LogRegularTimeCleaner extends DefaultRegularTimeCleaner {
	
	private static Log log = LogFactory.getLog(LogRegularTimeCleaner.class);
	
	@Override
	public Map<String, Object> execute(CleanTaskConfigParam configParam) {
		Map<String, Object> parameters = configParam.getParams();
		if (parameters == null) {
			parameters = new HashMap<String, Object>(1);
			configParam.setParams(parameters);
		}
		if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
			log.warn(String.format("按保留时间清理日志表单[%s]执行清理失败，mainEntityNumber 为空！", 
					configParam.getMainEntityNumber()));
			return configParam.getParams();
		}
		if (WfUtils.isEmpty(configParam.getSeekFieldName())) {
			log.warn(String.format("按保留时间清理日志表单[%s]执行清理失败，seekFieldName 为空！", 
					configParam.getMainEntityNumber()));
			return configParam.getParams();
		}
		String mainEntityNumber = configParam.getMainEntityNumber();
		// A retention time of 0 means unset and becomes 15, and a step length of 0 becomes 3. The
		// cutoff is getTargetTime applied to now with the negated retention time.
		int retentionTime = configParam.getRetentionTime() == 0 ? 
				15 : configParam.getRetentionTime();
		log.debug(String.format("按保留时间清理日志表单[%s]开始执行清理！保留时间[%s]", 
				configParam.getMainEntityNumber(), retentionTime));
		Date maxCleanDate = getTargetTime(WfUtils.now(), -retentionTime);
		Date startingDate = null;
		// startingTime holds epoch milliseconds stored by an earlier run. Without it, the scan
		// starts at the fixed constant below, and a parse failure returns before anything is
		// deleted.
		if (parameters.get("startingTime") != null) {
			startingDate = new Date((Long)parameters.get("startingTime"));
		} else {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				startingDate = dt.parse("2023-06-01 00:00:00");
			} catch (ParseException e) {
				log.error("init startingDate is error, errorinfo is :" + 
						WfUtils.getExceptionStacktrace(e));
				return configParam.getParams();
			}
		}
		Date endingDate = null;
		// 默认步长为 3
		int stepLength = configParam.getStepLength() == 0 ? 3 : configParam.getStepLength();
		int loopCount = 0;
		// Each pass covers startingDate up to startingDate plus the step, clipped to the cutoff.
		// For example, a step of 3 and a cutoff 7 units ahead give the windows 0–3, 3–6 and 6–7.
		// After that, startingDate equals the cutoff and the loop stops.
		while (true) {
			if (startingDate.equals(maxCleanDate) || startingDate.after(maxCleanDate) || 
					loopCount > 10000) {
				break;
			}
			loopCount++;
			endingDate = getTargetTime(startingDate, stepLength);
			if (endingDate.after(maxCleanDate)) {
				endingDate = maxCleanDate;
			}
			List<QFilter> filters = new ArrayList<QFilter>(10);
			filters.add(new QFilter(configParam.getSeekFieldName(), "<=", endingDate));
			// Both bounds are inclusive, so a row exactly on a window boundary matches two
			// consecutive windows.
			filters.add(new QFilter(configParam.getSeekFieldName(), ">=", startingDate));
			if (configParam.getConditionFilters() != null) {
				filters.add(configParam.getConditionFilters());
			}
			try {
				log.debug(String.format("按保留时间清理日志表单[%s]分批次清理，清理条件[%s]！", 
						mainEntityNumber, filters));
				// A failed window is only logged, and the start still advances past it.
				deleteLogData(mainEntityNumber, filters);
			} catch (Throwable ex) {
				// 这里不抛异常，尽最大可能清理数据
				log.error("deleteData is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
			}
			startingDate = endingDate;
		}
		
		// Storing the reached point lets the next execution resume here instead of rescanning from
		// the initial constant.
		configParam.getParams().put("startingTime", startingDate.getTime());
		log.debug(String.format("按保留时间清理日志表单[%s]执行清理完成！", 
				configParam.getMainEntityNumber()));
		return configParam.getParams();
	}

}
