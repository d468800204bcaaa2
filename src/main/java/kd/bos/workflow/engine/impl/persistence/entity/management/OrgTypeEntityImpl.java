/*
 * Reads organization type scalars straight from the wrapped DynamicObject. The list of entry rows
 * is held in a separate field that nothing in this class fills from the record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_orgtype record.
 */
public class OrgTypeEntityImpl extends AbstractEntity implements OrgTypeEntity {

    /**
     * Never assigned in this class, so getOrgTypeEntryEntities returns null until same-package
     * code or a subclass sets it.
     */
    protected List<OrgTypeEntryEntity> orgTypeEntryEntities;

    public OrgTypeEntityImpl() {
    }

    public OrgTypeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_orgtype";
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
    public List<OrgTypeEntryEntity> getOrgTypeEntryEntities() {
        return orgTypeEntryEntities;
    }

    @Override
    public Long getOrgUnit() {
        // Returns the stored orgUnit value as is, without the normalizeId step that other id
        // getters here use.
        return dynamicObject.getLong("orgUnit");
    }

    @Override
    public String getOrgUnitNumber() {
        return dynamicObject.getString("orgUnitNumber");
    }
}
