/*
 * Per-thread key-value map for job data. The first get, put or exists on a thread creates an empty
 * map. Remove drops the thread's map once its last key is gone, so entries stay on the thread
 * until each one is removed.
 */
package kd.bos.workflow.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内携带的作业上下文（当前线程执行job时传递的标记和队列）
 */
public class WfJobThreadTruck {

    private static final ThreadLocal<Map<String, Object>> TRUCK = ThreadLocal.withInitial(HashMap::new);

    private WfJobThreadTruck() {
    }

    public static Object get(String key) {
        return TRUCK.get().get(key);
    }

    public static void put(String key, Object value) {
        TRUCK.get().put(key, value);
    }

    public static boolean exists(String key) {
        return TRUCK.get().containsKey(key);
    }

    public static Object remove(String key) {
        Map<String, Object> map = TRUCK.get();
        Object value = map.remove(key);
        if (map.isEmpty()) {
            TRUCK.remove();
        }
        return value;
    }
}
