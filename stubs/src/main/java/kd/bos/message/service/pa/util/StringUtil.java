/* Stand-in for the host platform's string helper. */
package kd.bos.message.service.pa.util;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
