/* Stand-in for the host platform's chat-app approval templates: none is kept, so the answer says no template (code "1"). */
package kd.bos.message.service.utils;

import java.util.HashMap;
import java.util.Map;

public class DingdingTemplateUtils {
    public static Map<String, Object> getDingTplCode(String entityName) {
        Map<String, Object> m = new HashMap<>();
        m.put("code", "1");
        m.put("description", "no template for " + entityName);
        return m;
    }
}
