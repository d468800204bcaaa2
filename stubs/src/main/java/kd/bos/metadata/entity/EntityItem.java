/* Stand-in for the host platform's item of an entity design (an entity, an entry or a field). */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {
    protected final String id;
    protected final String key;
    protected final LocaleString name;
    protected final String parentId;

    public EntityItem(String id, String key, LocaleString name, String parentId) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }
}
