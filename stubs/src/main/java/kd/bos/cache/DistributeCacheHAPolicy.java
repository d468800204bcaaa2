/* Stand-in for the host platform's cache high-availability policy: an in-process cache needs none. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean autoFailover, boolean autoRestore) {
    }
}
