/* Stand-in for the host platform's outward message channels: nothing is sent; each message is kept here for the start to show. */
package kd.bos.message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Outbox {
    private static final List<Map<String, Object>> OUTBOX = new ArrayList<>();

    private Outbox() {
    }

    /** Keeps one message and gives back the channel's success answer (result true, code "0"). */
    public static Map<String, Object> keep(String channel, String action, Object message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("channel", channel);
        e.put("action", action);
        e.put("message", message);
        e.put("time", new Date());
        synchronized (OUTBOX) {
            OUTBOX.add(e);
        }
        Map<String, Object> res = new HashMap<>();
        res.put("result", Boolean.TRUE);
        res.put("code", "0");
        res.put("description", "kept in the host outbox");
        return res;
    }

    public static List<Map<String, Object>> all() {
        synchronized (OUTBOX) {
            return new ArrayList<>(OUTBOX);
        }
    }

    public static void clear() {
        synchronized (OUTBOX) {
            OUTBOX.clear();
        }
    }
}
