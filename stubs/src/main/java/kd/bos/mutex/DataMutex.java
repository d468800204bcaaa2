/* Stand-in for the host platform's data mutex: in-process locks on (entity, mutex group, data object). */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();
    private Map<String, String> lastLockInfo;

    public static DataMutex create() {
        return new DataMutex();
    }

    static String key(String dataObjId, String groupId, String entityId) {
        return entityId + "|" + groupId + "|" + dataObjId;
    }

    /** Takes the lock for the current user; false when another holds it (getLockInfo() then tells who). */
    public boolean require(String dataObjId, String groupId, String entityId, String opKey, boolean isStrict) {
        Map<String, String> info = new HashMap<>();
        info.put("userid", RequestContext.get().getUserId());
        info.put("opkey", opKey);
        info.put("entitykey", entityId);
        info.put("dataobjid", dataObjId);
        info.put("time", String.valueOf(System.currentTimeMillis()));
        Map<String, String> held = LOCKS.putIfAbsent(key(dataObjId, groupId, entityId), info);
        if (held == null) {
            lastLockInfo = null;
            return true;
        }
        lastLockInfo = held;
        return false;
    }

    /** Who holds the lock, or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityId) {
        return LOCKS.get(key(dataObjId, groupId, entityId));
    }

    /** The holder met by the last failed require. */
    public Map<String, String> getLockInfo() {
        return lastLockInfo;
    }

    /** Frees the lock when it was taken by that operation. */
    public boolean release(String dataObjId, String groupId, String entityId, String opKey) {
        String k = key(dataObjId, groupId, entityId);
        Map<String, String> held = LOCKS.get(k);
        return held != null && (opKey == null || opKey.equals(held.get("opkey"))) && LOCKS.remove(k, held);
    }

    @Override
    public void close() throws IOException {
        lastLockInfo = null;
    }
}
