/* Stand-in for the host platform's server time service. */
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    /** The server's date-time pattern; setting "format.datetime". */
    public static String getDateTimeFormatString() {
        return System.getProperty("format.datetime", "yyyy-MM-dd HH:mm:ss");
    }
}
