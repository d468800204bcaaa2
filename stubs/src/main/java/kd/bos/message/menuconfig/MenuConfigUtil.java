/* Stand-in for the host platform's message centre menu settings: the standard menus, all shown; no personal settings are kept. */
package kd.bos.message.menuconfig;

import java.util.ArrayList;
import java.util.List;

public class MenuConfigUtil {
    public static List<MessageMenuConfigObject> getMenuConfig() {
        List<MessageMenuConfigObject> res = new ArrayList<>();
        for (MessageMenuConfigEnum e : MessageMenuConfigEnum.values()) {
            MessageMenuConfigObject o = new MessageMenuConfigObject();
            o.setNumber(e.getNumber());
            o.setName(e.getName());
            o.setCategory(e.getCategory());
            res.add(o);
        }
        return res;
    }

    public static List<MessageMenuConfigObject> getPersonMenuConfig() {
        return getMenuConfig();
    }

    public static List<MessageMenuConfigObject> getTaskMenuConfig() {
        List<MessageMenuConfigObject> res = new ArrayList<>();
        for (MessageMenuConfigObject o : getMenuConfig()) {
            if ("task".equals(o.getCategory())) {
                res.add(o);
            }
        }
        return res;
    }
}
