/*
 * Keeps deployed objects in memory by string id, in a synchronized LinkedHashMap ordered by
 * access. With a positive limit, adding past that limit drops the entry used least recently. A
 * limit of zero or less keeps every entry.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A deployment cache in memory, keeping the most recently used entries when a limit is set.
 */
public class DefaultDeploymentCache<T> implements DeploymentCache<T> {

    private final Map<String, T> cache;

    public DefaultDeploymentCache() {
        // -1 means no limit.
        this(-1);
    }

    public DefaultDeploymentCache(final int limit) {
        // The third constructor argument, true, orders entries by access, so each get moves an
        // entry to the newest end. The synchronized wrapper guards each single call.
        cache = Collections.synchronizedMap(new LinkedHashMap<String, T>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
                // With limit 3, entries a, b and c, and a get of a, adding d drops b, since b is
                // then the least recently used. With limit -1 or 0 nothing is removed.
                return limit > 0 && size() > limit;
            }
        });
    }

    @Override
    public T get(String id) {
        return cache.get(id);
    }

    @Override
    public void add(String id, T object) {
        cache.put(id, object);
    }

    @Override
    public void remove(Object id) {
        // A null id is ignored. Any other id is turned into text, so the number 42 removes the
        // entry stored as "42".
        if (id != null) {
            cache.remove(String.valueOf(id));
        }
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
