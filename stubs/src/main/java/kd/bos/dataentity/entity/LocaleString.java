/* Stand-in for the host platform's multi-language text: a map language -> text read in the current language. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(currentLang(), value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    /** The language of the current request ("zh_CN" when none is set). */
    public static String currentLang() {
        try {
            Class<?> c = Class.forName("kd.bos.context.RequestContext");
            Object ctx = c.getMethod("get").invoke(null);
            Object lang = ctx == null ? null : c.getMethod("getLang").invoke(ctx);
            if (lang != null && !lang.toString().isEmpty()) {
                return lang.toString();
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // no request context: the default language
        }
        return DEFAULT_LANG;
    }

    public static LocaleString fromMap(Map<?, ?> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null) {
                    ls.put(e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString());
                }
            }
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        return itemOrDefault(currentLang());
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    @Override
    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    /** The text in the given language alone (null when it has none; callers fall back themselves). */
    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    /** The text in the given language, else in the default language, else any text held. */
    private String itemOrDefault(String lang) {
        String v = get(lang);
        if (v == null || v.isEmpty()) {
            v = get(DEFAULT_LANG);
        }
        if (v == null || v.isEmpty()) {
            for (String s : values()) {
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
        }
        return v;
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getDefaultItem() {
        return itemOrDefault(DEFAULT_LANG);
    }

    @Override
    public String getRawValue(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
