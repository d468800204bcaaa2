/* Stand-in for the host platform's date formats: the system's zone and the user's zone (setting "user.timezone.id"). */
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class KDDateFormatUtils {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static DateFormat getSystemTimeZoneDateFormat() {
        SimpleDateFormat f = new SimpleDateFormat(PATTERN);
        f.setTimeZone(TimeZone.getDefault());
        return f;
    }

    public static DateFormat getUserZoneDateFormat() {
        SimpleDateFormat f = new SimpleDateFormat(PATTERN);
        String zone = System.getProperty("user.timezone.id");
        f.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        return f;
    }
}
