/* Stand-in for the host platform's control of a form layout. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    protected final String key;
    protected final LocaleString name;

    public ControlAp(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
