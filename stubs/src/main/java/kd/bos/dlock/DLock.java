/* Stand-in for the host platform's distributed lock: one in-process lock per key. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final class Holder {
        final ReentrantLock lock = new ReentrantLock();
        volatile String desc;
    }

    private static final Map<String, Holder> LOCKS = new ConcurrentHashMap<>();

    private final String desc;
    private final Holder holder;
    private int held;

    private DLock(String key, String desc) {
        this.desc = desc;
        this.holder = LOCKS.computeIfAbsent(key, k -> new Holder());
    }

    public static DLock create(String key) {
        return new DLock(key, key);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    /** The information of the lock on the key while someone holds it, else null. */
    public static DLockInfo getLockInfo(String key) {
        Holder h = LOCKS.get(key);
        return h != null && h.lock.isLocked() ? new DLockInfo(key, h.desc) : null;
    }

    /** The quick mode of the host changes nothing in process. */
    public DLock fastMode() {
        return this;
    }

    private boolean taken(boolean ok) {
        if (ok) {
            held++;
            holder.desc = desc;
        }
        return ok;
    }

    public void lock() {
        holder.lock.lock();
        taken(true);
    }

    public boolean tryLock() {
        return taken(holder.lock.tryLock());
    }

    public boolean tryLock(long timeoutMillis) {
        try {
            return taken(holder.lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (held > 0 && holder.lock.isHeldByCurrentThread()) {
            held--;
            holder.lock.unlock();
        }
    }

    @Override
    public void close() {
        while (held > 0 && holder.lock.isHeldByCurrentThread()) {
            unlock();
        }
    }

}
