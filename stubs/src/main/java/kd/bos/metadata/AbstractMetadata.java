/* Stand-in for the host platform's design metadata of one form or entity. */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {
    protected String id;
    protected String key;
    protected LocaleString name;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
