/* Stand-in for the host platform's per-request cache: values kept per thread for a few seconds. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final long LIFETIME_MS = 10_000L;
    private static final ThreadLocal<Map<String, Object[]>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object[]> map = CACHE.get();
        long now = System.currentTimeMillis();
        Object[] hit = map.get(key);
        // Values last ten seconds per thread, not one request as on the platform.
        if (hit != null && (long) hit[1] > now) {
            return (T) hit[0];
        }
        T value = loader.get();
        map.put(key, new Object[] {value, now + LIFETIME_MS});
        return value;
    }
}
