/* Stand-in for the host platform's message helpers. */
package kd.bos.message.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MessageUtils {
    private static final String TEMPLATE_FIELDS = "number,msgchannel,tplcontent,bizplugin";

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

    /**
     * The message template (msg_template) of an id, or else of a type, scene and entity whose channels (a comma
     * list) hold the channel: its number (tplNumber), content (tplContent) and plug-in (bizPlugin); empty when none.
     */
    public static Map<String, Object> getMessageTemplateInfo(String templateId, String type, String channel, String scene, String entityNumber) {
        QFilter[] filters = isNotEmpty(templateId) ? new QFilter[] {new QFilter("id", "=", Long.valueOf(templateId))}
                : new QFilter[] {new QFilter("msgtype", "=", type), new QFilter("msgscene", "=", scene), new QFilter("entitynumber", "=", entityNumber)};
        for (DynamicObject row : QueryServiceHelper.query("msg_template", TEMPLATE_FIELDS, filters)) {
            if (isNotEmpty(templateId) || Arrays.asList(String.valueOf(row.getString("msgchannel")).split("\\s*,\\s*")).contains(channel)) {
                return templateInfo(row);
            }
        }
        return new HashMap<>();
    }

    /** The message template of a number, as getMessageTemplateInfo answers it; empty when none. */
    public static Map<String, Object> getMessageTemplateLocalByNumber(String number) {
        DynamicObjectCollection rows = QueryServiceHelper.query("msg_template", TEMPLATE_FIELDS, new QFilter[] {new QFilter("number", "=", number)});
        return rows.isEmpty() ? new HashMap<>() : templateInfo(rows.get(0));
    }

    private static Map<String, Object> templateInfo(DynamicObject row) {
        Map<String, Object> m = new HashMap<>();
        m.put("tplNumber", row.getString("number"));
        m.put("tplContent", row.getString("tplcontent"));
        m.put("bizPlugin", row.getString("bizplugin"));
        return m;
    }
}
