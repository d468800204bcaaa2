/* Stand-in for the host platform's thread pool registry: one pool per name in this process. */
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

public final class KDThreadPoolFactory {
    private static final int QUEUE_SIZE = 10000;
    private static final Map<String, KDThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    private KDThreadPoolFactory() {
    }

    public static KDThreadPoolExecutor getOrCreate(String name, int coreSize, int maxSize) {
        return POOLS.computeIfAbsent(name, n -> new KDThreadPoolExecutor(n, coreSize, maxSize, QUEUE_SIZE));
    }
}
