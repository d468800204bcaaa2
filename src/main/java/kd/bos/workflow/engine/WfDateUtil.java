/*
 * Builds date ranges for calendar periods and converts between dates, strings and numbers. Each
 * range method takes a Calendar at the current time or at a given date. It moves one calendar to
 * the first day of the period and clears the time with setMinTime, moves a second to the last day
 * and fills the time with setMaxTime, and wraps both in a WfDateRange. The parsing methods try a
 * fixed list of patterns in order and normalize the result to "yyyy-MM-dd HH:mm:ss". Formatters
 * are created per call, and calendars use the JVM's default time zone.
 */
package kd.bos.workflow.engine;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WfDateUtil {
	public static final String DEFAULT_PATTERN = "MM/dd/yyyy HH:mm:ss";

	// 常见时间格式列表，按常用程度排序
	private static final String[] COMMON_TIME_FORMATS = {
	        "yyyy-MM-dd HH:mm:ss",
	        "yyyy-MM-dd",
	        "yyyy/MM/dd HH:mm:ss",
	        "yyyy/MM/dd"
	    };

	public static WfDateRange getMonthRange(Date date) {
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTime(date);
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
		setMinTime(startCalendar);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(date);
		// getActualMaximum gives the length of the date's month, for example 29 for a February in
		// a leap year.
		endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DATE));
		setMaxTime(endCalendar);
		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	public static WfDateRange getThisQuarter() {
		Calendar startCalendar = Calendar.getInstance();
		// Calendar months are zero-based, so integer division finds the quarter's first month:
		// MONTH 4 (May) gives 4/3*3 = 3 (April).
		startCalendar.set(Calendar.MONTH, (startCalendar.get(Calendar.MONTH) / 3) * 3);
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
		setMinTime(startCalendar);

		Calendar endCalendar = Calendar.getInstance();
		// 先置为月初，避免切换月份时因天数不足而滚动到下个月
		endCalendar.set(Calendar.DAY_OF_MONTH, 1);
		// Continuing the example, the end month is 3 + 2 = 5 (June), and its last day becomes the
		// end of the range.
		endCalendar.set(Calendar.MONTH, ((startCalendar.get(Calendar.MONTH) / 3) * 3) + 2);
		endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DATE));
		setMaxTime(endCalendar);
		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	public static WfDateRange getCurrentdayRange() {

		Calendar startCalendar = Calendar.getInstance();
		// Adding zero days leaves the date unchanged, so the range is today from 00:00:00.000 to
		// 23:59:59.999.
		startCalendar.add(Calendar.DATE, 0);
		setMinTime(startCalendar);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.add(Calendar.DATE, 0);
		setMaxTime(endCalendar);

		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	public static WfDateRange getYesterdayRange() {

		Calendar startCalendar = Calendar.getInstance();
		startCalendar.add(Calendar.DATE, -1);
		setMinTime(startCalendar);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.add(Calendar.DATE, -1);
		setMaxTime(endCalendar);

		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	public static WfDateRange getWeekdayRange() {

		Calendar startCalendar = Calendar.getInstance();
		// Six days back plus today makes a seven-day range that ends at the end of today.
		startCalendar.add(Calendar.DATE, -6);
		setMinTime(startCalendar);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.add(Calendar.DATE, 0);
		setMaxTime(endCalendar);
		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	public static WfDateRange getThisMonth() {

		Calendar startCalendar = Calendar.getInstance();
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
		setMinTime(startCalendar);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DATE));
		setMaxTime(endCalendar);
		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	public static WfDateRange getLastMonth() {

		Calendar startCalendar = Calendar.getInstance();
		// Subtracting a month first lets Calendar handle the change of year: from January this
		// moves to December of the previous year.
		startCalendar.add(Calendar.MONTH, -1);
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
		setMinTime(startCalendar);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.add(Calendar.MONTH, -1);
		endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DATE));
		setMaxTime(endCalendar);
		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	public static WfDateRange getLastQuarter() {

		Calendar startCalendar = Calendar.getInstance();
		// In the first quarter (MONTH 0 to 2) this gives (0 - 1) * 3 = -3. The calendar is lenient
		// by default, so -3 resolves to October of the previous year.
		startCalendar.set(Calendar.MONTH, (startCalendar.get(Calendar.MONTH) / 3 - 1) * 3);
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
		setMinTime(startCalendar);

		Calendar endCalendar = Calendar.getInstance();
		// The end uses the same arithmetic: in the first quarter endMonth is -1, which resolves to
		// December of the previous year.
		int endMonth = (endCalendar.get(Calendar.MONTH) / 3 - 1) * 3 + 2;
		// 先置为月初，避免切换月份时因天数不足而滚动到下个月
		endCalendar.set(Calendar.DAY_OF_MONTH, 1);
		endCalendar.set(Calendar.MONTH, endMonth);
		endCalendar.set(Calendar.DAY_OF_MONTH, endCalendar.getActualMaximum(Calendar.DATE));

		setMaxTime(endCalendar);
		return new WfDateRange(startCalendar.getTime(), endCalendar.getTime());
	}

	private static void setMinTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private static void setMaxTime(Calendar calendar) {
		// The maximums are 23, 59, 59 and 999, so a range ends at the last millisecond of its day.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
	}

	public static String format(Date date) {
		// A new formatter is built on each call because SimpleDateFormat holds mutable state and
		// is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_PATTERN);
		return sdf.format(date);
	}

	/**
	 * 解析各种格式的时间字符串，转换为标准格式 yyyy-MM-dd HH:mm:ss，解析失败返回null
	 * 
	 * @param timeStr 时间字符串
	 * @return 标准格式的时间字符串，解析失败返回null
	 */
	public static String parseToStandardTimeString(String timeStr) {
		if (timeStr == null || timeStr.trim().isEmpty()) {
			return null;
		}
		// Order matters here. SimpleDateFormat.parse(String) ignores text after the pattern, so
		// "yyyy-MM-dd" would also accept a string with a time and drop the time. The full patterns
		// must therefore be tried before their date-only forms.
		for (String format : COMMON_TIME_FORMATS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
				// rolling them over. Such input falls through to the next pattern and finally to
				// null.
				sdf.setLenient(false);
				// 验证时间字符串是否符合指定格式
				Date date = sdf.parse(timeStr.trim());
				// 格式化为标准格式
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			} catch (Exception e) {
				// 不符合当前格式，尝试下一个格式
			}
		}
		// Reached when no pattern parses. A date-only match earlier returns the time as 00:00:00.
		return null;
	}

	/**
	 * 按以前能接收的格式去解析时间格式，失败返回null
	 * 
	 * @param timeStr 时间字符串
	 * @return Timestamp对象，解析失败返回null
	 */
	public static Timestamp parseToTimestamp(String timeStr) {

		String standardTime = parseToStandardTimeString(timeStr);
		if (standardTime != null) {
			// The standard string has the form Timestamp.valueOf requires: date, space, then
			// hours, minutes and seconds.
			return Timestamp.valueOf(standardTime);
		}
		return null;
	}

	/**
	 * 获取指定天数前的当前时间字符串
	 * 
	 * @param days 天数
	 * @return 转换后的当前时间字符串
	 */
	public static String getDaysAgoTimeString(int days) {
		Calendar cal = Calendar.getInstance();
		// The current time of day is kept and only the date moves back; a negative days moves it
		// forward.
		cal.add(Calendar.DATE, -days);

		// 格式化为字符串
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
	}

	/**
	 * 得到days天前的日期
	 * 
	 * @param date 时间
	 * @param days 天数
	 * @return 结果日期
	 */
	public static Date getDateBeforeDays(Date date, int days) {
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTime(date);
		// Month and year boundaries roll over, so 5 days before the 3rd of a month lands in the
		// previous month.
		startCalendar.add(Calendar.DAY_OF_MONTH, -days);
		return startCalendar.getTime();
	}

	/**
	 * 毫秒转小时
	 *
	 * @param millis 毫秒
	 * @param scale  结果保留几位小数
	 * @return 结果小时
	 */
	public static Double millisToHour(Long millis, int scale) {
		// 3.6E06 is the number of milliseconds in an hour. ROUND_UP rounds away from zero at the
		// given scale: 5,400,000 ms is 1.5, which becomes 2.0 with scale 0, and 1 ms with scale 2
		// becomes 0.01.
		double hour = millis.longValue() / 3.6E06;
		BigDecimal bigDecimal = BigDecimal.valueOf(hour);
		return bigDecimal.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
	}
}
