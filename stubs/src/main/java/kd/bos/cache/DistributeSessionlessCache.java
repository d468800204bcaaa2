/* Stand-in for the host platform's distributed cache: values, sets, hashes and lists in a map, with time-outs in seconds. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All data sits in one in-process map behind this object's lock, so nothing is shared with other
 * servers or outlives the process, unlike the platform's distributed cache.
 */
public class DistributeSessionlessCache {
    private static final class Entry {
        Object value;
        long expireAt;

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> store = new HashMap<>();

    private Entry live(String key) {
        Entry e = store.get(key);
        if (e != null && e.expireAt > 0 && e.expireAt < System.currentTimeMillis()) {
            store.remove(key);
            return null;
        }
        return e;
    }

    @SuppressWarnings("unchecked")
    private <T> T holder(String key, Class<?> type, java.util.function.Supplier<T> make) {
        Entry e = live(key);
        if (e == null || !type.isInstance(e.value)) {
            e = new Entry(make.get());
            store.put(key, e);
        }
        return (T) e.value;
    }

    private void expire(String key, int seconds) {
        Entry e = store.get(key);
        if (e != null) {
            e.expireAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
        }
    }

    public synchronized void put(String key, String value) {
        store.put(key, new Entry(value));
    }

    public synchronized void put(String key, String value, int timeoutSeconds) {
        put(key, value);
        expire(key, timeoutSeconds);
    }

    public synchronized void put(String key, Map<String, String> values) {
        Map<String, String> hash = holder(key, LinkedHashMap.class, LinkedHashMap::new);
        hash.putAll(values);
    }

    public synchronized void put(String key, Map<String, String> values, int timeoutSeconds) {
        put(key, values);
        expire(key, timeoutSeconds);
    }

    public synchronized Object get(String key) {
        Entry e = live(key);
        return e == null || !(e.value instanceof String) ? null : e.value;
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, String> getAll(String key) {
        Entry e = live(key);
        return e == null || !(e.value instanceof Map) ? new HashMap<>()
                : new LinkedHashMap<>((Map<String, String>) e.value);
    }

    public synchronized boolean contains(String key) {
        return live(key) != null;
    }

    public synchronized void remove(String key) {
        store.remove(key);
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            store.remove(key);
        }
    }

    /** Removes one field of a hash. */
    public synchronized void remove(String key, String field) {
        Entry e = live(key);
        if (e != null && e.value instanceof Map) {
            ((Map<?, ?>) e.value).remove(field);
        }
    }

    /** Adds the values to a set; gives how many were new. */
    public synchronized int addToSet(String key, String[] values) {
        Set<String> set = holder(key, LinkedHashSet.class, LinkedHashSet::new);
        int added = 0;
        for (String v : values) {
            if (set.add(v)) {
                added++;
            }
        }
        return added;
    }

    public synchronized int addToSet(String key, String[] values, int timeoutSeconds) {
        int added = addToSet(key, values);
        expire(key, timeoutSeconds);
        return added;
    }

    @SuppressWarnings("unchecked")
    public synchronized String[] getSetValues(String key) {
        Entry e = live(key);
        return e == null || !(e.value instanceof Set) ? new String[0] : ((Set<String>) e.value).toArray(new String[0]);
    }

    public synchronized void removeSetValues(String key, String[] values) {
        Entry e = live(key);
        if (e != null && e.value instanceof Set) {
            Set<?> set = (Set<?>) e.value;
            for (String v : values) {
                set.remove(v);
            }
            if (set.isEmpty()) {
                store.remove(key);
            }
        }
    }

    public synchronized void addList(String key, String[] values) {
        List<String> list = holder(key, ArrayList.class, ArrayList::new);
        Collections.addAll(list, values);
    }

    public synchronized void addList(String key, String[] values, int timeoutSeconds) {
        addList(key, values);
        expire(key, timeoutSeconds);
    }

    /** Replaces the whole list. */
    public synchronized void resetList(String key, String[] values, int timeoutSeconds) {
        store.remove(key);
        addList(key, values, timeoutSeconds);
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Entry e = live(key);
        return e == null || !(e.value instanceof List) ? Collections.emptyList() : (List<String>) e.value;
    }

    public synchronized String[] getList(String key) {
        return list(key).toArray(new String[0]);
    }

    public synchronized int getListLength(String key) {
        return list(key).size();
    }

    public synchronized String getListObject(String key, int index) {
        List<String> list = list(key);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public synchronized void removeListObject(String key, int index) {
        List<String> list = list(key);
        if (index >= 0 && index < list.size()) {
            list.remove(index);
        }
    }
}
