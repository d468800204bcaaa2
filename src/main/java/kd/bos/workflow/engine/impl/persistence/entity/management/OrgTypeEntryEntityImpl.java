/*
 * Reads an organization type entry's organization id and number from the wrapped record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped OrgTypeEntryEntity record.
 */
public class OrgTypeEntryEntityImpl extends AbstractEntity implements OrgTypeEntryEntity {

    public OrgTypeEntryEntityImpl() {
    }

    public OrgTypeEntryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Long getOrgid() {
        // The raw orgid passes through the base class's normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("orgid"));
    }

    @Override
    public String getOrgnumber() {
        return dynamicObject.getString("orgnumber");
    }
}
