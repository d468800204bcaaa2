/* Stand-in for the host platform's managed thread pool: a plain ThreadPoolExecutor. */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class KDThreadPoolExecutor extends ThreadPoolExecutor {
    public KDThreadPoolExecutor(String name, int coreSize, int maxSize, int queueSize) {
        super(coreSize, Math.max(coreSize, maxSize), 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize),
                threads(name));
    }

    private static ThreadFactory threads(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
