/* Stand-in for the host platform's custom task helpers. */
package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;

public class CustomTaskUtils {
    public static Map<String, Object> getResult(boolean success, String description) {
        return getResult(success, description, null);
    }

    public static Map<String, Object> getResult(boolean success, String description, String data) {
        Map<String, Object> m = new HashMap<>();
        m.put("success", success);
        m.put("description", description);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    /** Menu names of bill types: billType -> language -> name, from the entity metadata. */
    public static Map<String, Map<String, String>> getMenuNameImapping(Set<String> billTypes) {
        Map<String, Map<String, String>> res = new HashMap<>();
        for (String b : billTypes) {
            if (EntityMetadataCache.exists(b)) {
                Map<String, String> names = new HashMap<>();
                Object n = EntityMetadataCache.getDataEntityType(b).getDisplayName();
                names.put(kd.bos.dataentity.entity.LocaleString.DEFAULT_LANG, n == null ? b : n.toString());
                res.put(b, names);
            }
        }
        return res;
    }
}
