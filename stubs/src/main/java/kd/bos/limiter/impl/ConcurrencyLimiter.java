/* Stand-in for the host platform's concurrency limiter: at most limiter.concurrency (system property) holders per scene. */
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.limiter.exception.AcquireFailedException;

/**
 * Takes a permit from a per-scene semaphore without waiting, throwing when none is free; close
 * returns it only once.
 */
public class ConcurrencyLimiter implements AutoCloseable {
    private static final Map<String, Semaphore> SLOTS = new ConcurrentHashMap<>();
    private final Semaphore slot;
    private boolean released;

    private ConcurrencyLimiter(Semaphore slot) {
        this.slot = slot;
    }

    public static ConcurrencyLimiter acquire(String scene, String biz) {
        Semaphore s = SLOTS.computeIfAbsent(scene, k -> new Semaphore(Integer.getInteger("limiter.concurrency", 10)));
        if (!s.tryAcquire()) {
            throw new AcquireFailedException("concurrency limit reached: " + scene + " " + biz);
        }
        return new ConcurrencyLimiter(s);
    }

    @Override
    public synchronized void close() {
        if (!released) {
            released = true;
            slot.release();
        }
    }
}
