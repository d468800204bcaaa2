/* Stand-in for the host platform's organisation utilities. */
package kd.bos.org.utils;

import java.util.List;

public class Utils {
    public static boolean isListNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
