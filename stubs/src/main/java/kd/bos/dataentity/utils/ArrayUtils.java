/* Stand-in for the host platform's array helpers (those of commons-lang). */
package kd.bos.dataentity.utils;

public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {
}
