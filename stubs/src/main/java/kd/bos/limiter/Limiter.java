/* Stand-in for the host platform's rate limiter: at most limiter.maxCount calls per key in limiter.windowSeconds (system properties). */
package kd.bos.limiter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class Limiter {
    private static final Map<String, Deque<Long>> CALLS = new ConcurrentHashMap<>();

    /** Records one call of the key; throws limitOverMaxCount when the window is full. */
    public static void checkAndRecord(String key) {
        int max = Integer.getInteger("limiter.maxCount", 1000);
        long window = Long.getLong("limiter.windowSeconds", 60L) * 1000L;
        long now = System.currentTimeMillis();
        Deque<Long> calls = CALLS.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (calls) {
            while (!calls.isEmpty() && calls.peekFirst() <= now - window) {
                calls.pollFirst();
            }
            if (calls.size() >= max) {
                throw new KDException(BosErrorCode.limitOverMaxCount, key);
            }
            calls.addLast(now);
        }
    }
}
