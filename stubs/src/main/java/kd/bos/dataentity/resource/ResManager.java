/* Stand-in for the host platform's text resources: gives back the text it is handed, formatted with args. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String system, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }

    /** The text in every language the host enables (no translations here, so the same text each time). */
    public static LocaleString getLocaleString(String text, String resId, String system) {
        LocaleString localeString = new LocaleString();
        for (Lang lang : Lang.values()) {
            localeString.setItem(lang.name(), text);
        }
        return localeString;
    }
}
