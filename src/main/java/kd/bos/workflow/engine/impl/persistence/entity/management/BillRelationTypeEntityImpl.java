/*
 * Wraps a bpm_billrelationtype record with no typed accessors; getDynObjTypeName fixes the entity
 * type used when one is created, whatever record is later wrapped.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped bpm_billrelationtype record.
 */
public class BillRelationTypeEntityImpl extends AbstractEntity implements BillRelationTypeEntity {

    public BillRelationTypeEntityImpl() {
    }

    public BillRelationTypeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "bpm_billrelationtype";
    }
}
