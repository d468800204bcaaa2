/* Stand-in for the host platform's message helpers. */
package kd.bos.message.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class MessageUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** Custom message types are named "custom_..." */
    public static boolean isCustomMsgType(String type) {
        return type != null && type.toLowerCase().startsWith("custom");
    }

    public static String getExceptionStacktrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /** A failed channel answer with that description. */
    public static Map<String, Object> wrapResult(String description) {
        Map<String, Object> m = new HashMap<>();
        m.put("result", Boolean.FALSE);
        m.put("code", "1");
        m.put("description", description);
        return m;
    }

    /** The message template of a type, channel and scene; the stand-in keeps no templates (empty). */
    public static Map<String, Object> getMessageTemplateInfo(String templateId, String type, String channel, String scene, String entityNumber) {
        return new HashMap<>();
    }

    public static Map<String, Object> getMessageTemplateLocalByNumber(String number) {
        return new HashMap<>();
    }
}
