/* Stand-in for the host platform's thread truck: values carried along the current thread. */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
