/* Stand-in for the host platform's message count cache: per user, kept in process. */
package kd.bos.message.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MessageQuantitySummaryCacheUtils {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    public static JSONObject getQuantitySummaryCacheData(Long userId) {
        return CACHE.get(String.valueOf(userId));
    }

    /** Each item carries its user as "userId" (or "userid"). */
    public static void pushQuantitySummaryCache(JSONArray items) {
        for (int i = 0; i < items.size(); i++) {
            pushQuantitySummaryCache(items.getJSONObject(i));
        }
    }

    private static void pushQuantitySummaryCache(JSONObject item) {
        Object user = item.containsKey("userId") ? item.get("userId") : item.get("userid");
        if (user != null) {
            CACHE.put(String.valueOf(user), new JSONObject(item));
        }
    }

    /** The users' entries by their user ids. */
    public static void pushQuantitySummaryCache(Map<?, ?> itemsByUser) {
        for (Map.Entry<?, ?> e : itemsByUser.entrySet()) {
            CACHE.put(String.valueOf(e.getKey()), new JSONObject((Map<String, Object>) e.getValue()));
        }
    }
}
