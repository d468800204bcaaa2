/* Stand-in for the host platform's ORM string helpers. */
package kd.bos.orm.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
