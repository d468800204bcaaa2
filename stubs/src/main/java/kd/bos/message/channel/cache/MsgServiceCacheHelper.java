/* Stand-in for the host platform's message centre cache: kept in process. */
package kd.bos.message.channel.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

public class MsgServiceCacheHelper {
    private static final Map<String, String> SIGNS = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> COMPENSATIONS = new ConcurrentHashMap<>();
    private static volatile String entityNameCache;

    public static String getConcurrentDataSign(String type) { return SIGNS.get(type); }
    public static void putConcurrentDatdSign(String type) { SIGNS.put(type, String.valueOf(System.currentTimeMillis())); }
    public static void removeConcurrentDataSign(String type) { SIGNS.remove(type); }

    public static String getConcurrentCounter(String type) {
        AtomicLong c = COUNTERS.get(type);
        return c == null ? null : String.valueOf(c.get());
    }

    public static long incConcurrentCounter(String type, int expireSeconds) {
        return COUNTERS.computeIfAbsent(type, k -> new AtomicLong()).incrementAndGet();
    }

    public static long decrConcurrentCounter(String type, long by) {
        return COUNTERS.computeIfAbsent(type, k -> new AtomicLong()).addAndGet(-by);
    }

    public static String getMCEntityNameCache() { return entityNameCache; }
    public static void putMCEntityNameCache(String value) { entityNameCache = value; }

    /** type&billType&id&count. */
    public static String wrapAsyncCompensationValue(String type, String billType, Object id, Object count) {
        return type + "&" + billType + "&" + id + "&" + count;
    }

    public static JSONObject getMCAsyncOperateCompensation(String userId) {
        JSONObject o = COMPENSATIONS.get(userId);
        return o == null ? null : (JSONObject) o.clone();
    }

    public static void putMCAsyncOperateCompensation(String userId, Map<?, ?> values) {
        JSONObject o = COMPENSATIONS.computeIfAbsent(userId, k -> new JSONObject());
        synchronized (o) {
            for (Map.Entry<?, ?> e : values.entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    public static void removeMCAsyncOperateCompensation(String userId, Collection<String> values) {
        JSONObject o = COMPENSATIONS.get(userId);
        if (o != null) {
            synchronized (o) {
                for (String v : values) {
                    o.remove(v);
                }
            }
        }
    }
}
