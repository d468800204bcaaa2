/*
 * Checks WfDateUtil against fixed dates and against the current clock. Fixed dates test month
 * ranges, and the relative ranges (week, yesterday, today, quarter, month) are expected to contain
 * now and to join without gaps. It also checks that the known date strings parse and all others
 * give null, and checks shifting days and converting milliseconds to hours. The helpers fmt and
 * date fix the time of day and show milliseconds, so that the range bounds can be compared as
 * text.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.WfDateRange;
import kd.bos.workflow.engine.WfDateUtil;

/** Date ranges of the task queries and the time parsing of the API. */
class WfDateUtilRulesTest {

    /**
     * Milliseconds are in the pattern so that range ends such as .999 show up; the default time
     * zone is used, the same as date().
     */
    private static String fmt(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
    }

    private static Date date(int y, int m, int d) {
        // clear() zeroes the seconds and milliseconds that getInstance() takes from now, and set()
        // takes a 1-based month; date(2024, 2, 15) is 15 Feb 2024 13:45:00.000.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, 13, 45);
        return c.getTime();
    }

    @Test
    void monthRangeSpansWholeDays() {
        // 2024 is a leap year, so February must end on the 29th; the 13:45 time of the input must
        // not leak into either bound.
        WfDateRange feb = WfDateUtil.getMonthRange(date(2024, 2, 15));
        assertEquals("2024-02-01 00:00:00.000", fmt(feb.getStart()));
        assertEquals("2024-02-29 23:59:59.999", fmt(feb.getEnd()));
        WfDateRange dec = WfDateUtil.getMonthRange(date(2023, 12, 31));
        assertEquals("2023-12-01 00:00:00.000", fmt(dec.getStart()));
        assertEquals("2023-12-31 23:59:59.999", fmt(dec.getEnd()));
    }

    @Test
    void relativeRangesAroundToday() {
        Calendar now = Calendar.getInstance();
        WfDateRange week = WfDateUtil.getWeekdayRange();
        // A week runs 7 days less 1 ms, which is 604,799,999 ms; the one-hour tolerance here and
        // below covers a daylight-saving change inside the span.
        assertEquals(7 * 24 * 3600_000L - 1, week.getEnd().getTime() - week.getStart().getTime(), 3600_000L);
        WfDateRange yesterday = WfDateUtil.getYesterdayRange();
        WfDateRange today = WfDateUtil.getCurrentdayRange();
        // Yesterday's last millisecond plus 1 must be today's first, so the two ranges neither
        // overlap nor leave a gap.
        assertEquals(today.getStart().getTime(), yesterday.getEnd().getTime() + 1, 3600_000L);
        assertTrue(today.getStart().before(now.getTime()) && today.getEnd().after(now.getTime()));
        WfDateRange quarter = WfDateUtil.getThisQuarter();
        WfDateRange last = WfDateUtil.getLastQuarter();
        assertTrue(quarter.getStart().before(now.getTime()) && quarter.getEnd().after(now.getTime()));
        assertEquals(quarter.getStart().getTime(), last.getEnd().getTime() + 1, 3600_000L);
        Calendar qs = Calendar.getInstance();
        qs.setTime(quarter.getStart());
        // A zero-based month divisible by 3 (0, 3, 6, 9) means the quarter starts in January,
        // April, July or October.
        assertEquals(0, qs.get(Calendar.MONTH) % 3);
        assertEquals(1, qs.get(Calendar.DAY_OF_MONTH));
        WfDateRange month = WfDateUtil.getThisMonth();
        WfDateRange lastMonth = WfDateUtil.getLastMonth();
        assertEquals(month.getStart().getTime(), lastMonth.getEnd().getTime() + 1, 3600_000L);
    }

    @Test
    void parsingAcceptsTheKnownFormatsOnly() {
        assertEquals("2024-01-05 10:11:12", WfDateUtil.parseToStandardTimeString(" 2024-01-05 10:11:12 "));
        // Hours and minutes without seconds still parse, but only the date is kept, so the result
        // is midnight.
        assertEquals("2024-01-05 00:00:00", WfDateUtil.parseToStandardTimeString("2024-01-05 10:00"));
        assertEquals("2024-01-05 10:11:12", WfDateUtil.parseToStandardTimeString("2024/01/05 10:11:12"));
        assertEquals("2024-01-05 00:00:00", WfDateUtil.parseToStandardTimeString("2024/01/05"));
        // 30 February gives null instead of rolling over into March, so parsing is strict.
        assertNull(WfDateUtil.parseToStandardTimeString("2024-02-30"));
        assertNull(WfDateUtil.parseToStandardTimeString("05.01.2024"));
        assertNull(WfDateUtil.parseToStandardTimeString(" "));
        assertEquals(Timestamp.valueOf("2024-01-05 00:00:00"), WfDateUtil.parseToTimestamp("2024-01-05"));
        assertNull(WfDateUtil.parseToTimestamp("x"));
    }

    @Test
    void daysAndHours() {
        assertEquals("02/27/2024 13:45:00", WfDateUtil.format(WfDateUtil.getDateBeforeDays(date(2024, 3, 1), 3)));
        // 5,400,001 ms is 1.5000003 h, and 1.51 is expected, so any remainder rounds up at two
        // decimals; exactly 5,400,000 ms stays 1.5.
        assertEquals(1.51, WfDateUtil.millisToHour(5_400_001L, 2));
        assertEquals(1.5, WfDateUtil.millisToHour(5_400_000L, 2));
        String ago = WfDateUtil.getDaysAgoTimeString(1);
        // Timestamp.valueOf needs the yyyy-MM-dd HH:mm:ss form; the extra 5 s of tolerance allows
        // for lost fractions of a second and for run time.
        long diff = System.currentTimeMillis() - Timestamp.valueOf(ago).getTime();
        assertEquals(24 * 3600_000L, diff, 3600_000L + 5000);
    }
}
