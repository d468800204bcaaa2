/* Stand-in for the host platform's monitoring counter: counts in process. */
package kd.bos.monitor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class KDCounter {
    private static final Map<String, KDCounter> COUNTERS = new ConcurrentHashMap<>();
    private final String name;
    private final String desc;
    private final AtomicLong count = new AtomicLong();

    private KDCounter(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public static KDCounter build(String name, String desc) {
        return COUNTERS.computeIfAbsent(name, n -> new KDCounter(n, desc));
    }

    public static Map<String, KDCounter> all() {
        return COUNTERS;
    }

    public void inc() {
        count.incrementAndGet();
    }

    public long getCount() { return count.get(); }
    public String getName() { return name; }
    public String getDesc() { return desc; }
}
