/* Stand-in for the host platform's operation mutex helper: every operation of an entity is in one mutex group. */
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {
    public static final String DEFAULT_GROUP = "default_netctrl";

    public static String getMutexGroupId(String entityId, String opKey) {
        return DEFAULT_GROUP;
    }

    public static boolean release(String entityId, String opKey, String dataObjId) {
        return DataMutex.create().release(dataObjId, getMutexGroupId(entityId, opKey), entityId, opKey);
    }
}
