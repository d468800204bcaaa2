/*
 * Reads each condition entry property from the same-named field of the wrapped record, with no
 * conversion or caching; these are the entries BaseConditionalRuleEntityImpl keeps in its entry
 * list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped ConditionalEntity record.
 */
public class ConditionalEntityImpl extends AbstractEntity implements ConditionalEntity {

    public ConditionalEntityImpl() {
    }

    public ConditionalEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getEntitynumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public String getParamnumber() {
        return dynamicObject.getString("paramnumber");
    }

    @Override
    public String getValue() {
        // Returned as stored text whatever getValuetype says; no conversion happens here.
        return dynamicObject.getString("value");
    }

    @Override
    public String getValuetype() {
        return dynamicObject.getString("valuetype");
    }
}
