/* Stand-in for the host platform's multi-language value as loaded from the database. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public OrmLocaleValue(String lang, String value) {
        super(lang, value);
    }
}
