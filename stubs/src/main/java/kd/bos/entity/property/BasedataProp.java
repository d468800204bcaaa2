/* Stand-in for the host platform's base-data field: a reference stored as the id of the referenced entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    protected String baseEntityId;

    public BasedataProp() {
    }

    /** The type of the referenced entity, from the metadata on first use. */
    @Override
    public IDataEntityType getComplexType() {
        if (complexType == null && EntityMetadataCache.exists(baseEntityId)) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    /** The property that holds the id of the referenced object. */
    public DynamicProperty getRefIdProp() {
        return parent instanceof DynamicObjectType ? ((DynamicObjectType) parent).getProperty(refIdPropName) : null;
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
