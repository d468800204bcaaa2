/* Stand-in for the host platform's entry item of an entity design. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity extends Entity {
    public EntryEntity(String id, String key, LocaleString name, String parentId) {
        super(id, key, name, parentId);
    }
}
