/* Stand-in for the host platform's language enumeration. */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The language of the current request, or the default one. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** The language of a code such as "en_US" or "en-US"; the default one when unknown. */
    public static Lang from(String code) {
        if (code != null) {
            String c = code.trim().replace('-', '_');
            for (Lang lang : values()) {
                if (lang.name().equalsIgnoreCase(c)) {
                    return lang;
                }
            }
        }
        return defaultLang();
    }
}
