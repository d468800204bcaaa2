/* Stand-in for the host platform's thread pools: runs a task on a pooled thread with the request context, once per key at a time. */
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ThreadPools {
    private static final ExecutorService POOL = HostThreads.newPool("host-once", 4);
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    /** Runs the task unless a task of the same key is still queued or running; false when skipped. */
    public static boolean executeOnceIncludeRequestContext(String key, Runnable task) {
        if (!RUNNING.add(key)) {
            return false;
        }
        Runnable r = HostThreads.withContext(task);
        POOL.execute(() -> {
            try {
                r.run();
            } finally {
                RUNNING.remove(key);
            }
        });
        return true;
    }
}
