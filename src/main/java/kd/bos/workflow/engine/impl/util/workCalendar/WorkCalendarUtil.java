/*
 * Measures elapsed milliseconds counting only Monday to Friday. It walks calendar days in the JVM
 * default time zone and adds the part of each weekday that lies inside the range.
 */
package kd.bos.workflow.engine.impl.util.workCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * 工作日历下的用时：只计工作日（周一至周五）内的时间，周末不计。
 */
public class WorkCalendarUtil {

	private WorkCalendarUtil() {
	}

	/**
	 * 两个时间之间落在工作日内的毫秒数；结束早于开始或任一为空时为 0
	 */
	public static Long getRealDuration(Date start, Date end) {
		if (start == null || end == null || !end.after(start)) {
			return 0L;
		}
		long total = 0L;
		Calendar day = Calendar.getInstance();
		day.setTime(start);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Worked case: Friday 18:00 to Monday 09:00 adds 6 hours of Friday and 9 of Monday and
		// skips the weekend, giving 54,000,000 ms.
		while (day.getTime().before(end)) {
			long dayStart = day.getTimeInMillis();
			day.add(Calendar.DAY_OF_MONTH, 1);
			long dayEnd = day.getTimeInMillis();
			Calendar check = Calendar.getInstance();
			check.setTimeInMillis(dayStart);
			if (isWorkday(check)) {
				long from = Math.max(dayStart, start.getTime());
				long to = Math.min(dayEnd, end.getTime());
				if (to > from) {
					total += to - from;
				}
			}
		}
		return total;
	}

	/**
	 * 是否工作日（周一至周五）
	 */
	public static boolean isWorkday(Calendar day) {
		int weekday = day.get(Calendar.DAY_OF_WEEK);
		return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY;
	}
}
