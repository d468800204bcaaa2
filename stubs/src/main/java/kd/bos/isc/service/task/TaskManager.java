/* Stand-in for the host platform's named task managers: a bounded thread pool per name. */
package kd.bos.isc.service.task;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.threads.HostThreads;

public class TaskManager {
    private static final Map<String, TaskManager> MANAGERS = new ConcurrentHashMap<>();
    private final String name;
    private final ThreadPoolExecutor pool;

    private TaskManager(String name, int threads, int queueSize) {
        this.name = name;
        int n = Math.max(1, threads);
        this.pool = new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(Math.max(1, queueSize)),
                r -> HostThreads.daemon(r, "isc-" + name));
    }

    public static TaskManager find(String name) {
        return MANAGERS.get(name);
    }

    public static synchronized TaskManager start(String name, int threads, int queueSize) {
        TaskManager m = MANAGERS.get(name);
        if (m == null) {
            m = new TaskManager(name, threads, queueSize);
            MANAGERS.put(name, m);
        }
        return m;
    }

    public String getName() {
        return name;
    }

    /** Runs the task on a worker under the caller's request context; throws when the queue is full. */
    public void execute(Runnable task) {
        pool.execute(HostThreads.withContext(task));
    }
}
