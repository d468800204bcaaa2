/* Stand-in for the host platform's multi-language text: language code -> text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_en();

    void setLocaleValue_en(String value);

    String getItem(String lang);

    void setItem(String lang, String value);

    String getDefaultItem();

    String getRawValue(String lang);
}
