/* Stand-in for the host platform's base-data field of an entity design. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {
    private final String baseEntityId;

    public BasedataField(String id, String key, LocaleString name, String parentId, String baseEntityId) {
        super(id, key, name, parentId);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
