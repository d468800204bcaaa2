/*
 * Implements the read-only relation view by reading each property by key from the wrapped
 * DynamicObject, passing the activity instance id through normalizeId. No setters are declared, so
 * the values change only through the wrapped record itself.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_circulaterelation record.
 */
public class CirculateRelationEntityImpl extends AbstractEntity implements CirculateRelationEntity {

    public CirculateRelationEntityImpl() {
    }

    public CirculateRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Must match the entity name returned by CirculateRelationEntityManagerImpl, which names
        // the same record type.
        return "wf_circulaterelation";
    }

    @Override
    public Long getActInstId() {
        return normalizeId(dynamicObject.getLong("actInstId"));
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }
}
