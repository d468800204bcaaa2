/*
 * Reads each bill relation model property straight from the same-named field of the wrapped
 * bpm_billrelationmodel record. Nothing is cached, so every call reflects the record's current
 * value, and no setters are offered.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped bpm_billrelationmodel record.
 */
public class BillRelationModelEntityImpl extends AbstractEntity implements BillRelationModelEntity {

    public BillRelationModelEntityImpl() {
    }

    public BillRelationModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "bpm_billrelationmodel";
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getRelationTypeId() {
        // The id goes through normalizeId, the shared handling for id fields, while relationtype
        // below is returned as stored text.
        return normalizeId(dynamicObject.getLong("relationTypeId"));
    }

    @Override
    public String getRelationtype() {
        return dynamicObject.getString("relationtype");
    }

    @Override
    public String getSrcbill() {
        return dynamicObject.getString("srcbill");
    }

    @Override
    public String getTargetbill() {
        return dynamicObject.getString("targetbill");
    }
}
